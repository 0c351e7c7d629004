/*
 * Holds the full settings of one stimulation trigger: channel selection, chaining, multi-A and
 * random ranges, four TriggerParameterSet ramps, output flags, time-limit and gate timing with
 * byte codes, control flags and an external trigger name. Many of these settings are paired with a
 * boolean *Change flag. An instance starts from fixed defaults or is filled from a
 * StimBlockTriggerPanel through set, and each field has a getter and a setter. Java serialization
 * is customised: writeObject streams a version string, every setting in a fixed order, an optional
 * raw-data array and a CRC. readObject must consume that exact sequence and rejects a wrong
 * version, a negative array count or a failed CRC.
 */
package com.jalrebex.eroslink;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class Trigger implements Serializable {
    /**
     * Time-limit unit codes occupy the low two bits. TIMELIMIT_ALLBITS_MASK equals the 1-second
     * code (3), so ANDing a stored byte with it yields 0, 1, 2 or 3; for example 7 & 3 = 3. The
     * no-arg constructor starts timeLimitUnitMask at the 1-second code.
     */
    public static final byte TIMELIMIT_OFF_MASK = (byte) 0;
    public static final byte TIMELIMIT_4MS_MASK = (byte) 1;
    public static final byte TIMELIMIT_32MS_MASK = (byte) 2;
    public static final byte TIMELIMIT_1SEC_MASK = (byte) 3;
    public static final byte TIMELIMIT_ALLBITS_MASK = (byte) 3;
    /**
     * Gate time unit codes use the same low two-bit layout and values as the time-limit units. The
     * no-arg constructor sets gateUnitMask to 0, the OFF code.
     */
    public static final byte GATE_TIME_OFF_MASK = (byte) 0;
    public static final byte GATE_TIME_4MS_MASK = (byte) 1;
    public static final byte GATE_TIME_32MS_MASK = (byte) 2;
    public static final byte GATE_TIME_1SEC_MASK = (byte) 3;
    public static final byte GATE_TIME_ALLBITS_MASK = (byte) 3;
    /**
     * Gate-on action codes sit in bits 5 and 6 (32 and 64, together 96). They are disjoint from
     * the gate-off codes in bits 2 and 3 (4 and 8, together 12) and from the two low unit bits, so
     * they could share a byte. For example 32 | 4 = 36, then 36 & GATE_ON_ALLBITS_MASK = 32 and 36
     * & GATE_OFF_ALLBITS_MASK = 4. The timer action is code 0 on both sides.
     */
    public static final byte GATE_ON_ACTION_TIMER_MASK = (byte) 0;
    public static final byte GATE_ON_ACTION_EFFECT_MASK = (byte) 32;
    public static final byte GATE_ON_ACTION_MULTIA_MASK = (byte) 64;
    public static final byte GATE_ON_ALLBITS_MASK = (byte) 96;
    /**
     * Both action masks default to 0, the timer action, in the no-arg constructor.
     */
    public static final byte GATE_OFF_ACTION_TIMER_MASK = (byte) 0;
    public static final byte GATE_OFF_ACTION_TEMPO_MASK = (byte) 4;
    public static final byte GATE_OFF_ACTION_MULTIA_MASK = (byte) 8;
    public static final byte GATE_OFF_ALLBITS_MASK = (byte) 12;
    /**
     * Unlike the other groups, these values have no all-bits mask. The phase value 5 contains the
     * allow-overlap bit 4 plus bit 1, so testing a stored mask with &
     * CONTROLFLAG_ALLOW_OVERLAP_MASK is also nonzero for the phase value.
     */
    public static final byte CONTROLFLAG_NORMAL_MASK = (byte) 0;
    public static final byte CONTROLFLAG_PHASE_MASK = (byte) 5;
    public static final byte CONTROLFLAG_ALLOW_OVERLAP_MASK = (byte) 4;
    /**
     * This initializer runs before the body of either constructor, so a Trigger built from a panel
     * holds this name only until set replaces it.
     */
    private String name = "Change Me";
    private boolean disableChecks;
    private boolean channelsChange;
    private boolean affectChannelA;
    private boolean affectChannelB;
    private boolean chainTrigger;
    /**
     * This name and the other name strings, timeLimitExecuteTriggerName and extTriggerName, start
     * null in the no-arg constructor.
     */
    private String chainTriggerName;
    private int multiAMin;
    private boolean multiAMinChange;
    private int multiAMax;
    private boolean multiAMaxChange;
    private int randomMin;
    private boolean randomMinChange;
    private int randomMax;
    private boolean randomMaxChange;
    /**
     * Both constructors leave the four parameter sets non-null. The defaults are new
     * TriggerParameterSet objects, and set builds new ones from the panel's sub-panels.
     */
    private TriggerParameterSet intensityRamp;
    private TriggerParameterSet intensityMod;
    private TriggerParameterSet freqRamp;
    private TriggerParameterSet widthRamp;
    private boolean outputEnable;
    private boolean outputChange;
    private boolean outputPositive;
    private boolean outputNegative;
    private boolean outputAlternate;
    private boolean outputInvert;
    private boolean outputAudioGate;
    /**
     * Time settings are Value objects. The int setter overloads wrap an int in a new Value and
     * mark it changed; the Value overloads store the object as given.
     */
    private Value timeLimitTime;
    private byte timeLimitUnitMask;
    private boolean timeLimitUnitChange;
    private boolean timeLimitExecuteTriggerChange;
    private String timeLimitExecuteTriggerName;
    private boolean gateUnitChange;
    private byte gateUnitMask;
    private boolean gateOnFromChange;
    private byte gateOnFromActionMask;
    private boolean gateOnAlways;
    private Value gateOnTime;
    private boolean gateOffFromChange;
    private byte gateOffFromActionMask;
    private boolean gateOffAlways;
    private Value gateOffTime;
    private boolean suggestedEntryPoint;
    private boolean controlFlagChange;
    private byte controlFlagMask;
    private boolean extTriggerEnableChange;
    private boolean extTriggerEnable;
    private boolean extTriggerChange;
    private String extTriggerName;
    static final long SerialVersionUID = -4229469081337464802L;
    /**
     * This exact string is written first by writeObject and compared by readObject. A stream
     * carrying any other string is rejected with an IOException before any field is read, so
     * changing it makes previously saved triggers unreadable.
     */
    private static final String VERSION = "V1-20010528";
    /**
     * This format version is handed to both SerializeWriteHelper and SerializeReadHelper.
     */
    private static final byte HELPER_VERSION = (byte) 5;
    /**
     * Neither constructor nor set touches raw or rawData. They start false and null and change
     * only through their setters or deserialization.
     */
    private boolean raw;
    private Object[] rawData;

    /**
     * Defaults are: channel A only, multi-A range 1 to 10, random range 0 to 8, and both output
     * polarities on but output disabled. The time-limit unit is 1 second and the trigger is marked
     * as a suggested entry point. Every *Change flag is false except channelsChange. The parameter
     * sets and the three time values are created here, so their getters start non-null.
     */
    public Trigger() {
        this.disableChecks = false;
        this.channelsChange = true;
        this.affectChannelA = true;
        this.affectChannelB = false;
        this.chainTrigger = false;
        this.chainTriggerName = null;
        this.multiAMin = 1;
        this.multiAMinChange = false;
        this.multiAMax = 10;
        this.multiAMaxChange = false;
        this.randomMin = 0;
        this.randomMinChange = false;
        this.randomMax = 8;
        this.randomMaxChange = false;
        this.outputEnable = false;
        this.outputChange = false;
        this.outputPositive = true;
        this.outputNegative = true;
        this.outputAlternate = false;
        this.outputInvert = false;
        this.outputAudioGate = false;
        this.timeLimitUnitMask = TIMELIMIT_1SEC_MASK;
        this.timeLimitUnitChange = false;
        this.timeLimitExecuteTriggerChange = false;
        this.gateUnitChange = false;
        this.gateUnitMask = (byte) 0;
        this.gateOnFromChange = false;
        this.gateOnFromActionMask = (byte) 0;
        this.gateOnAlways = false;
        this.gateOffFromChange = false;
        this.gateOffFromActionMask = (byte) 0;
        this.gateOffAlways = false;
        this.suggestedEntryPoint = true;
        this.controlFlagChange = false;
        this.controlFlagMask = (byte) 0;
        this.extTriggerEnableChange = false;
        this.extTriggerEnable = false;
        this.extTriggerChange = false;
        this.intensityRamp = new TriggerParameterSet();
        this.intensityMod = new TriggerParameterSet();
        this.freqRamp = new TriggerParameterSet();
        this.widthRamp = new TriggerParameterSet();
        this.timeLimitTime = new Value();
        this.gateOnTime = new Value();
        this.gateOffTime = new Value();
    }

    /**
     * This does not call the no-arg constructor, so fields that set leaves alone keep Java
     * defaults: disableChecks false, raw false, rawData null.
     */
    public Trigger(StimBlockTriggerPanel p) {
        set(p);
    }

    /**
     * Overwrites every setting from the panel except disableChecks, raw and rawData, which keep
     * their current values.
     */
    public void set(StimBlockTriggerPanel p) {
        this.name = p.getTriggerName();
        this.channelsChange = p.isChannelsChange();
        this.affectChannelA = p.isAffectChannelA();
        this.affectChannelB = p.isAffectChannelB();
        this.chainTrigger = p.isChainTrigger();
        this.chainTriggerName = p.getChainTriggerName();
        this.multiAMin = p.getMultiAMin();
        this.multiAMinChange = p.isMultiAMinChange();
        this.multiAMax = p.getMultiAMax();
        this.multiAMaxChange = p.isMultiAMaxChange();
        this.randomMin = p.getRandomMin();
        this.randomMinChange = p.isRandomMinChange();
        this.randomMax = p.getRandomMax();
        this.randomMaxChange = p.isRandomMaxChange();
        // The parameter sets are rebuilt from the panel's sub-panels on each call, replacing the
        // objects this trigger held before.
        this.intensityRamp = new TriggerParameterSet(p.getIntensityRampPanel());
        this.intensityMod = new TriggerParameterSet(p.getIntensityModPanel());
        this.freqRamp = new TriggerParameterSet(p.getFreqRampPanel());
        this.widthRamp = new TriggerParameterSet(p.getWidthRampPanel());
        this.outputChange = p.isOutputChange();
        this.outputEnable = p.isOutputEnable();
        this.outputPositive = p.isOutputPositive();
        this.outputNegative = p.isOutputNegative();
        this.outputAlternate = p.isOutputAlternate();
        this.outputInvert = p.isOutputInvert();
        this.outputAudioGate = p.isOutputAudioGate();
        this.timeLimitExecuteTriggerName = p.getTimeLimitExecuteTriggerName();
        this.timeLimitTime = p.getTimeLimitTime();
        this.timeLimitUnitMask = p.getTimeLimitUnitMask();
        this.timeLimitUnitChange = p.isTimeLimitUnitChange();
        this.timeLimitExecuteTriggerChange = p.isTimeLimitExecuteTriggerChange();
        this.gateUnitChange = p.isGateUnitChange();
        this.gateUnitMask = p.getGateUnitMask();
        this.gateOnFromChange = p.isGateOnFromChange();
        this.gateOnFromActionMask = p.getGateOnFromActionMask();
        this.gateOnAlways = p.isGateOnAlways();
        this.gateOnTime = p.getGateOnTime();
        this.gateOffFromChange = p.isGateOffFromChange();
        this.gateOffFromActionMask = p.getGateOffFromActionMask();
        this.gateOffAlways = p.isGateOffAlways();
        this.gateOffTime = p.getGateOffTime();
        this.suggestedEntryPoint = p.isSuggestedEntryPoint();
        this.controlFlagChange = p.isControlFlagChange();
        this.controlFlagMask = p.getControlFlagMask();
        this.extTriggerEnableChange = p.isExtTriggerEnableChange();
        this.extTriggerEnable = p.isExtTriggerEnable();
        this.extTriggerChange = p.isExtTriggerChange();
        this.extTriggerName = p.getExtTriggerName();
    }

    /**
     * Returns the name, so any component that renders the trigger as text shows its name. It
     * returns null when the name is null.
     */
    public String toString() {
        return getName();
    }

    public String getName() {
        return this.name;
    }

    public boolean isDisableChecks() {
        return this.disableChecks;
    }

    public boolean isChannelsChange() {
        return this.channelsChange;
    }

    public boolean isAffectChannelA() {
        return this.affectChannelA;
    }

    public boolean isAffectChannelB() {
        return this.affectChannelB;
    }

    public boolean isChainTrigger() {
        return this.chainTrigger;
    }

    public String getChainTriggerName() {
        return this.chainTriggerName;
    }

    public int getMultiAMin() {
        return this.multiAMin;
    }

    public boolean isMultiAMinChange() {
        return this.multiAMinChange;
    }

    public int getMultiAMax() {
        return this.multiAMax;
    }

    public boolean isMultiAMaxChange() {
        return this.multiAMaxChange;
    }

    public int getRandomMin() {
        return this.randomMin;
    }

    public boolean isRandomMinChange() {
        return this.randomMinChange;
    }

    public int getRandomMax() {
        return this.randomMax;
    }

    public boolean isRandomMaxChange() {
        return this.randomMaxChange;
    }

    public TriggerParameterSet getIntensityRamp() {
        return this.intensityRamp;
    }

    public TriggerParameterSet getIntensityMod() {
        return this.intensityMod;
    }

    public TriggerParameterSet getFreqRamp() {
        return this.freqRamp;
    }

    public TriggerParameterSet getWidthRamp() {
        return this.widthRamp;
    }

    public boolean isOutputEnable() {
        return this.outputEnable;
    }

    public boolean isOutputChange() {
        return this.outputChange;
    }

    public boolean isOutputPositive() {
        return this.outputPositive;
    }

    public boolean isOutputNegative() {
        return this.outputNegative;
    }

    public boolean isOutputAlternate() {
        return this.outputAlternate;
    }

    public boolean isOutputInvert() {
        return this.outputInvert;
    }

    public boolean isOutputAudioGate() {
        return this.outputAudioGate;
    }

    public Value getTimeLimitTime() {
        return this.timeLimitTime;
    }

    public byte getTimeLimitUnitMask() {
        return this.timeLimitUnitMask;
    }

    public String getTimeLimitExecuteTriggerName() {
        return this.timeLimitExecuteTriggerName;
    }

    public boolean isTimeLimitUnitChange() {
        return this.timeLimitUnitChange;
    }

    public boolean isTimeLimitExecuteTriggerChange() {
        return this.timeLimitExecuteTriggerChange;
    }

    public boolean isGateUnitChange() {
        return this.gateUnitChange;
    }

    public byte getGateUnitMask() {
        return this.gateUnitMask;
    }

    public boolean isGateOnFromChange() {
        return this.gateOnFromChange;
    }

    public byte getGateOnFromActionMask() {
        return this.gateOnFromActionMask;
    }

    public boolean isGateOnAlways() {
        return this.gateOnAlways;
    }

    public Value getGateOnTime() {
        return this.gateOnTime;
    }

    public boolean isGateOffFromChange() {
        return this.gateOffFromChange;
    }

    public byte getGateOffFromActionMask() {
        return this.gateOffFromActionMask;
    }

    public boolean isGateOffAlways() {
        return this.gateOffAlways;
    }

    public Value getGateOffTime() {
        return this.gateOffTime;
    }

    public boolean isSuggestedEntryPoint() {
        return this.suggestedEntryPoint;
    }

    public boolean isControlFlagChange() {
        return this.controlFlagChange;
    }

    public byte getControlFlagMask() {
        return this.controlFlagMask;
    }

    public boolean isExtTriggerEnableChange() {
        return this.extTriggerEnableChange;
    }

    public boolean isExtTriggerEnable() {
        return this.extTriggerEnable;
    }

    public boolean isExtTriggerChange() {
        return this.extTriggerChange;
    }

    public String getExtTriggerName() {
        return this.extTriggerName;
    }

    public void setAffectChannelA(boolean affectChannelA) {
        this.affectChannelA = affectChannelA;
    }

    public void setAffectChannelB(boolean affectChannelB) {
        this.affectChannelB = affectChannelB;
    }

    public void setChainTrigger(boolean chainTrigger) {
        this.chainTrigger = chainTrigger;
    }

    public void setChainTriggerName(String chainTriggerName) {
        this.chainTriggerName = chainTriggerName;
    }

    public void setChannelsChange(boolean channelsChange) {
        this.channelsChange = channelsChange;
    }

    public void setControlFlagChange(boolean controlFlagChange) {
        this.controlFlagChange = controlFlagChange;
    }

    public void setControlFlagMask(byte controlFlagMask) {
        this.controlFlagMask = controlFlagMask;
    }

    public void setDisableChecks(boolean disableChecks) {
        this.disableChecks = disableChecks;
    }

    public void setExtTriggerChange(boolean extTriggerChange) {
        this.extTriggerChange = extTriggerChange;
    }

    public void setExtTriggerEnable(boolean extTriggerEnable) {
        this.extTriggerEnable = extTriggerEnable;
    }

    public void setExtTriggerEnableChange(boolean extTriggerEnableChange) {
        this.extTriggerEnableChange = extTriggerEnableChange;
    }

    public void setExtTriggerName(String extTriggerName) {
        this.extTriggerName = extTriggerName;
    }

    public void setFreqRamp(TriggerParameterSet freqRamp) {
        this.freqRamp = freqRamp;
    }

    public void setGateOffAlways(boolean gateOffAlways) {
        this.gateOffAlways = gateOffAlways;
    }

    public void setGateOffFromActionMask(byte gateOffFromActionMask) {
        this.gateOffFromActionMask = gateOffFromActionMask;
    }

    public void setGateOffFromChange(boolean gateOffFromChange) {
        this.gateOffFromChange = gateOffFromChange;
    }

    public void setGateOffTime(Value gateOffTime) {
        this.gateOffTime = gateOffTime;
    }

    /**
     * Unlike the Value overload, this wraps the int in a fresh Value and calls setChange(true) on
     * it, so the new time is always flagged as changed.
     */
    public void setGateOffTime(int offTime) {
        this.gateOffTime = new Value(offTime);
        this.gateOffTime.setChange(true);
    }

    public void setGateOnAlways(boolean gateOnAlways) {
        this.gateOnAlways = gateOnAlways;
    }

    public void setGateOnFromActionMask(byte gateOnFromActionMask) {
        this.gateOnFromActionMask = gateOnFromActionMask;
    }

    public void setGateOnFromChange(boolean gateOnFromChange) {
        this.gateOnFromChange = gateOnFromChange;
    }

    public void setGateOnTime(Value gateOnTime) {
        this.gateOnTime = gateOnTime;
    }

    /**
     * Same wrapping as the gate-off int overload, applied to the gate-on time.
     */
    public void setGateOnTime(int onTime) {
        this.gateOnTime = new Value(onTime);
        this.gateOnTime.setChange(true);
    }

    public void setGateUnitChange(boolean gateUnitChange) {
        this.gateUnitChange = gateUnitChange;
    }

    public void setGateUnitMask(byte gateUnitMask) {
        this.gateUnitMask = gateUnitMask;
    }

    public void setIntensityMod(TriggerParameterSet intensityMod) {
        this.intensityMod = intensityMod;
    }

    public void setIntensityRamp(TriggerParameterSet intensityRamp) {
        this.intensityRamp = intensityRamp;
    }

    public void setMultiAMax(int multiAMax) {
        this.multiAMax = multiAMax;
    }

    public void setMultiAMaxChange(boolean multiAMaxChange) {
        this.multiAMaxChange = multiAMaxChange;
    }

    public void setMultiAMin(int multiAMin) {
        this.multiAMin = multiAMin;
    }

    public void setMultiAMinChange(boolean multiAMinChange) {
        this.multiAMinChange = multiAMinChange;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOutputAlternate(boolean outputAlternate) {
        this.outputAlternate = outputAlternate;
    }

    public void setOutputAudioGate(boolean outputAudioGate) {
        this.outputAudioGate = outputAudioGate;
    }

    public void setOutputChange(boolean outputChange) {
        this.outputChange = outputChange;
    }

    public void setOutputEnable(boolean outputEnable) {
        this.outputEnable = outputEnable;
    }

    public void setOutputInvert(boolean outputInvert) {
        this.outputInvert = outputInvert;
    }

    public void setOutputNegative(boolean outputNegative) {
        this.outputNegative = outputNegative;
    }

    public void setOutputPositive(boolean outputPositive) {
        this.outputPositive = outputPositive;
    }

    public void setRandomMax(int randomMax) {
        this.randomMax = randomMax;
    }

    public void setRandomMaxChange(boolean randomMaxChange) {
        this.randomMaxChange = randomMaxChange;
    }

    public void setRandomMin(int randomMin) {
        this.randomMin = randomMin;
    }

    public void setRandomMinChange(boolean randomMinChange) {
        this.randomMinChange = randomMinChange;
    }

    public void setSuggestedEntryPoint(boolean suggestedEntryPoint) {
        this.suggestedEntryPoint = suggestedEntryPoint;
    }

    public void setTimeLimitExecuteTriggerChange(boolean timeLimitExecuteTriggerChange) {
        this.timeLimitExecuteTriggerChange = timeLimitExecuteTriggerChange;
    }

    public void setTimeLimitExecuteTriggerName(String timeLimitExecuteTriggerName) {
        this.timeLimitExecuteTriggerName = timeLimitExecuteTriggerName;
    }

    public void setTimeLimitTime(Value timeLimitTime) {
        this.timeLimitTime = timeLimitTime;
    }

    /**
     * Same wrapping as the gate int overloads, applied to the time-limit duration.
     */
    public void setTimeLimitTime(int timeLimitTimeDuration) {
        this.timeLimitTime = new Value(timeLimitTimeDuration);
        this.timeLimitTime.setChange(true);
    }

    public void setTimeLimitUnitChange(boolean timeLimitUnitChange) {
        this.timeLimitUnitChange = timeLimitUnitChange;
    }

    public void setTimeLimitUnitMask(byte timeLimitUnitMask) {
        this.timeLimitUnitMask = timeLimitUnitMask;
    }

    public void setWidthRamp(TriggerParameterSet widthRamp) {
        this.widthRamp = widthRamp;
    }

    /**
     * readObject reads this sequence back in the same order. Adding, removing or reordering a
     * write here needs the matching change there and a new VERSION; otherwise older streams
     * carrying the same VERSION would be misread.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // The helper format version passed here must match the one given to SerializeReadHelper in
        // readObject. Both sides use HELPER_VERSION.
        SerializeWriteHelper helper = SerializeWriteHelper.getInstance(stream, HELPER_VERSION);
        // The version goes first so the reader can reject an unknown layout before parsing any
        // field.
        helper.writeStringObject(VERSION);
        helper.writeStringObject(getName());
        helper.writeBoolean(isDisableChecks());
        helper.writeBoolean(isChannelsChange());
        helper.writeBoolean(isAffectChannelA());
        helper.writeBoolean(isAffectChannelB());
        helper.writeBoolean(isChainTrigger());
        helper.writeStringObject(getChainTriggerName());
        helper.writeInt(getMultiAMin());
        helper.writeBoolean(isMultiAMinChange());
        helper.writeInt(getMultiAMax());
        helper.writeBoolean(isMultiAMaxChange());
        helper.writeInt(getRandomMin());
        helper.writeBoolean(isRandomMinChange());
        helper.writeInt(getRandomMax());
        helper.writeBoolean(isRandomMaxChange());
        // Each parameter set is passed to helper.writeObject as a whole object.
        helper.writeObject(getIntensityRamp());
        helper.writeObject(getIntensityMod());
        helper.writeObject(getFreqRamp());
        helper.writeObject(getWidthRamp());
        helper.writeBoolean(isOutputEnable());
        helper.writeBoolean(isOutputChange());
        helper.writeBoolean(isOutputPositive());
        helper.writeBoolean(isOutputNegative());
        helper.writeBoolean(isOutputAlternate());
        helper.writeBoolean(isOutputInvert());
        helper.writeBoolean(isOutputAudioGate());
        helper.writeObject(getTimeLimitTime());
        helper.writeByte(getTimeLimitUnitMask());
        helper.writeStringObject(getTimeLimitExecuteTriggerName());
        helper.writeBoolean(isTimeLimitUnitChange());
        helper.writeBoolean(isTimeLimitExecuteTriggerChange());
        helper.writeBoolean(isGateUnitChange());
        helper.writeByte(getGateUnitMask());
        helper.writeBoolean(isGateOnFromChange());
        helper.writeByte(getGateOnFromActionMask());
        helper.writeBoolean(isGateOnAlways());
        helper.writeObject(getGateOnTime());
        helper.writeBoolean(isGateOffFromChange());
        helper.writeByte(getGateOffFromActionMask());
        helper.writeBoolean(isGateOffAlways());
        helper.writeObject(getGateOffTime());
        helper.writeBoolean(isSuggestedEntryPoint());
        helper.writeBoolean(isControlFlagChange());
        helper.writeByte(getControlFlagMask());
        helper.writeBoolean(isExtTriggerEnableChange());
        helper.writeBoolean(isExtTriggerEnable());
        helper.writeBoolean(isExtTriggerChange());
        helper.writeStringObject(getExtTriggerName());
        // The raw flag and the array after it follow all named settings, mirroring the order
        // readObject uses.
        helper.writeBoolean(isRaw());
        // A null array is written as count 0 with no elements, while rawData of length 3 writes 3
        // followed by three objects. readObject turns count 0 back into null, so an empty array
        // also reads back as null.
        if (this.rawData == null) {
            helper.writeInt(0);
        } else {
            helper.writeInt(this.rawData.length);
            for (int i = 0; i < this.rawData.length; i++) {
                helper.writeObject(this.rawData[i]);
            }
        }
        // The CRC record is written after all fields, and readObject verifies it only after
        // reading every field, matching this position.
        helper.recordCrc();
    }

    /**
     * Java serialization does not run Trigger's constructors or field initializers here. Fields
     * start at null, false or 0 and are filled only by the setters below, in the order writeObject
     * wrote them.
     */
    private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
        SerializeReadHelper helper = SerializeReadHelper.getInstance(stream, HELPER_VERSION);
        // A mismatched version string aborts before any field is set.
        if (helper.readStringObject().compareTo(VERSION) != 0) {
            throw new IOException("Unrecognized version of " + getClass().getName());
        }
        setName(helper.readStringObject());
        setDisableChecks(helper.readBoolean());
        setChannelsChange(helper.readBoolean());
        setAffectChannelA(helper.readBoolean());
        setAffectChannelB(helper.readBoolean());
        setChainTrigger(helper.readBoolean());
        setChainTriggerName(helper.readStringObject());
        setMultiAMin(helper.readInt());
        setMultiAMinChange(helper.readBoolean());
        setMultiAMax(helper.readInt());
        setMultiAMaxChange(helper.readBoolean());
        setRandomMin(helper.readInt());
        setRandomMinChange(helper.readBoolean());
        setRandomMax(helper.readInt());
        setRandomMaxChange(helper.readBoolean());
        // The parameter sets are read with stream.readObject and cast, so an object of another
        // type at this position fails with ClassCastException.
        setIntensityRamp((TriggerParameterSet) stream.readObject());
        setIntensityMod((TriggerParameterSet) stream.readObject());
        setFreqRamp((TriggerParameterSet) stream.readObject());
        setWidthRamp((TriggerParameterSet) stream.readObject());
        setOutputEnable(helper.readBoolean());
        setOutputChange(helper.readBoolean());
        setOutputPositive(helper.readBoolean());
        setOutputNegative(helper.readBoolean());
        setOutputAlternate(helper.readBoolean());
        setOutputInvert(helper.readBoolean());
        setOutputAudioGate(helper.readBoolean());
        // This calls the Value overload, so the restored time keeps whatever change flag it was
        // read with, unlike setTimeLimitTime(int).
        setTimeLimitTime((Value) helper.readObject());
        setTimeLimitUnitMask(helper.readByte());
        setTimeLimitExecuteTriggerName(helper.readStringObject());
        setTimeLimitUnitChange(helper.readBoolean());
        setTimeLimitExecuteTriggerChange(helper.readBoolean());
        setGateUnitChange(helper.readBoolean());
        setGateUnitMask(helper.readByte());
        setGateOnFromChange(helper.readBoolean());
        setGateOnFromActionMask(helper.readByte());
        setGateOnAlways(helper.readBoolean());
        setGateOnTime((Value) helper.readObject());
        setGateOffFromChange(helper.readBoolean());
        setGateOffFromActionMask(helper.readByte());
        setGateOffAlways(helper.readBoolean());
        setGateOffTime((Value) helper.readObject());
        setSuggestedEntryPoint(helper.readBoolean());
        setControlFlagChange(helper.readBoolean());
        setControlFlagMask(helper.readByte());
        setExtTriggerEnableChange(helper.readBoolean());
        setExtTriggerEnable(helper.readBoolean());
        setExtTriggerChange(helper.readBoolean());
        setExtTriggerName(helper.readStringObject());
        setRaw(helper.readBoolean());
        int rawDataLen = helper.readInt();
        // writeObject never writes a negative count, so one here is treated as corruption before
        // any element is read.
        if (rawDataLen < 0) {
            throw new IOException(getClass().getName() + " data is corrupted");
        }
        // Count 0 restores null rather than an empty array, matching how writeObject encodes null.
        if (rawDataLen == 0) {
            setRawData(null);
        } else {
            // Elements are collected in a list and then copied into an Object[], so the restored
            // array's type is Object[] whatever types were written.
            List<Object> rdata = new ArrayList<Object>();
            for (int i = 0; i < rawDataLen; i++) {
                rdata.add(helper.readObject());
            }
            setRawData(rdata.toArray());
        }
        // The CRC is checked only after every field has been set, so on failure deserialization
        // still throws even though this object is already populated.
        if (!helper.isReadAndCheckCrcOk()) {
            throw new IOException(getClass().getName() + " data is corrupted");
        }
    }

    public void setRaw(boolean raw) {
        this.raw = raw;
    }

    public boolean isRaw() {
        return this.raw;
    }

    public void setRawData(Object[] rawData) {
        this.rawData = rawData;
    }

    /**
     * Returns the stored array itself, so a caller that modifies it changes this trigger's raw
     * data.
     */
    public Object[] getRawData() {
        return this.rawData;
    }
}
