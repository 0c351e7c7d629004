package com.jalrebex.eroslink;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import javax.swing.ListModel;

/**
 * Driver of the ET312 box on a serial port. All traffic goes through one CommPacketQueue.
 *
 * <pre>
 * Link (every packet framed and checked by CommPacketQueue; the queue is always keyed, the key
 * value is 0 until the key exchange):
 *   host packet: first byte's high nibble n = bytes before the checksum; n == 0: one byte, no checksum
 *   0x00                 sync                  reply 0x07
 *   0x28 0xAA            reset link (unencoded) box drops its key; reply 0x07
 *   0x2F h               key exchange          reply 0x21 b sum; key = h ^ b ^ 0x55 from then on
 *   0x3C hi lo           read a byte           reply 0x22 v sum
 *   0x(3+m)D hi lo v1..vm write m bytes (1..12) reply 0x06
 * Addresses:
 *   0x4000..0x4005  model, major, minor, internal rev, serial 1, serial 2 (read only)
 *   0x4008 current mode   0x4009 command: 1 start mode 0x4008, 2 mode ramp, 3 reload user modes
 *   0x400A/0x400B split A/B mode   0x400C user-mode count   0x400D/0x400E level A/B
 *   0x400F MA value   0x4010 power (0 low, 1 normal, 2 high)   0x4011 front panel lockout (1)
 *   0x4012 mode ramp progress (0..255)   0x4018..0x401D start module of user mode 1..6
 *   0x4000+off channel A register, 0x4100+off channel B register (off 0x80..0xFF)
 *   0x4200..0x43FF scratch pad memory, 0x8000..0x81FF permanent memory; each laid out as:
 *     +0x00 +0x01 signature (permanent only: 'E', i)   +0x02 user-mode count
 *     +0x03..+0x08 start module of user mode 1..6   +0x09 module count
 *     +0x10..+0x4F module addresses (hi, lo), module k at +0x10+2(k-1)   +0x50..+0x1FF module bytes
 *   module numbers: permanent 0x01..0x20, scratch pad 0x41..0x60 (up to 32 modules each)
 * Channel registers (groups of 9: value, min, max, rate, step, min action, max action, select, timer):
 *   0x85 channel select (1 A, 2 B, 3 both)   0x86 mode flag   0x8C/0x8D multi-A min/max
 *   0x8E/0x8F random min/max   0x90 output flags (1 enable, 2 positive, 4 negative, 8 alternate,
 *   0x10 invert, 0x20 audio gate)   0x92 time limit   0x93 time limit unit   0x94 time limit module
 *   0x95 control flags   0x96 external trigger enable   0x97 external trigger module
 *   0x98 gate on time   0x99 gate off time   0x9A gate select (timer unit 0x03, on source 0x0C, off source 0x60)
 *   0x9C intensity ramp   0xA5 intensity modulation   0xAE frequency   0xB7 width (select = group + 7)
 *   actions: 0xFC restart, 0xFD reverse, 0xFE reverse flip, 0xFF hold, else module number to run
 * Module bytes (run when a mode starts; the box selects both channels first):
 *   0x00 end   0x01 m run module m next   0x02 off mask v  register = (register &amp; ~mask) | (v &amp; mask)
 *   0x80..0xFF v  store v at register off   0x20+4n off v1..vn (n 1..7) store n bytes from off
 * </pre>
 */
public class ET312 {

    /** Addresses of the table above. */
    static final int IDENTITY = 0x4000;
    static final int MODE = 0x4008;
    static final int COMMAND = 0x4009;
    static final int SPLIT_A_MODE = 0x400A;
    static final int SPLIT_B_MODE = 0x400B;
    static final int USER_MODE_COUNT = 0x400C;
    static final int LEVEL_A = 0x400D;
    static final int LEVEL_B = 0x400E;
    static final int MA_VALUE = 0x400F;
    static final int POWER = 0x4010;
    static final int LOCKOUT = 0x4011;
    static final int USER_MODE_TABLE = 0x4018;
    static final int SCRATCH_PAD = 0x4200;
    static final int PERMANENT = 0x8000;
    /** Values of the command register. */
    static final byte START_MODE = 1;
    static final byte MODE_RAMP = 2;
    static final byte RELOAD_USER_MODES = 3;
    /** Channel register offsets. */
    static final int GATE_ON_TIME = 0x98;
    static final int GATE_OFF_TIME = 0x99;
    static final int GATE_SELECT = 0x9A;
    static final int INTMOD = 0xA5;
    static final int FREQ = 0xAE;
    static final int WIDTH = 0xB7;
    /** Offsets inside a group of channel registers. */
    static final int MIN = 1;
    static final int MAX = 2;
    static final int RATE = 3;
    static final int SELECT = 7;

    static final byte FIRST_MODE = 0x76;
    /**
     * The cast is needed because 0x88 does not fit a signed byte.
     */
    static final byte FIRST_USER_MODE = (byte) 0x88;
    static final int USER_MODES = 6;
    private static final String[] MODE_NAMES = {"Waves", "Stroke", "Climb", "Combo", "Intense", "Rhythm",
        "Audio 1", "Audio 2", "Audio 3", "Split", "Random 1", "Random 2", "Toggle", "Orgasm", "Torment",
        "Phase 1", "Phase 2", "Phase 3", "User 1", "User 2", "User 3", "User 4", "User 5", "User 6"};

    public static final class ChannelID {
        /**
         * Channel registers are base + offset, so A frequency is at 0x40AE and B frequency at
         * 0x41AE.
         */
        public static final ChannelID A = new ChannelID(0x4000);
        public static final ChannelID B = new ChannelID(0x4100);
        final int base;

        private ChannelID(int base) {
            this.base = base;
        }
    }

    public static final class PowerLevel {
        public static final PowerLevel LOW = new PowerLevel();
        public static final PowerLevel NORMAL = new PowerLevel();
        public static final PowerLevel HIGH = new PowerLevel();
        public static final PowerLevel UNKNOWN = new PowerLevel();

        private PowerLevel() {
        }
    }

    public static final class CheckSignatureResult {
        public static final CheckSignatureResult NEW = new CheckSignatureResult();
        public static final CheckSignatureResult KNOWN = new CheckSignatureResult();
        public static final CheckSignatureResult NOT_CONNECTED = new CheckSignatureResult();

        private CheckSignatureResult() {
        }
    }

    /** The link key that CommPacketQueue applies to each byte it sends. */
    public static class Bvalue {
        /**
         * volatile because the queue reads the key on its own thread while the connect code sets
         * it.
         */
        private volatile byte value;

        public byte get() {
            return value;
        }

        void set(byte value) {
            this.value = value;
        }
    }

    public static class OutOfDeviceMemory extends Exception {
    }

    public static class ResultWouldBeOutOfRange extends Exception {
    }

    // ---------------------------------------------------------------- module sets (ModuleSet region)

    /**
     * Modules to store as user modes in permanent memory or in the scratch pad: the Triggers of list 1
     * reachable from the labels given to add, with the ParameterSets of list 2 they name. Use: add each
     * entry point, then resolve_and_generate, then send.
     */
    public class ModuleSet {
        private final boolean permanent;
        /** List 1 (Triggers) and list 2 (ParameterSets); filled after creation or the user's live models: only read. */
        private final ListModel triggers;
        private final ListModel parameterSets;
        /** The labels given to add and their user slots, in order. */
        private final List<String> labels = new ArrayList<String>();
        private final List<Integer> slots = new ArrayList<Integer>();
        /** Made by resolve_and_generate: start module of each label, modules in number order, their offsets in code. */
        private List<Integer> starts;
        private List<Trigger> modules;
        private Map<String, Integer> numbers;
        private List<Integer> offsets;
        private byte[] code;
        /** Set when a name being resolved is in neither list. */
        private boolean missing;
        private byte lastTopModeWritten;

        ModuleSet(boolean permanent, ListModel triggers, ListModel parameterSets) {
            this.permanent = permanent;
            this.triggers = triggers;
            this.parameterSets = parameterSets;
        }

        /**
         * Records a Trigger of list 1 as the start of user mode userSlot. False when list 1 has no
         * Trigger of that name, or when the also-do references starting at it form a loop.
         */
        public boolean add(String label, int userSlot) {
            Set<Trigger> seen = new HashSet<Trigger>();
            Trigger t = (Trigger) find(triggers, label);
            while (t != null) {
                // A Trigger seen twice means the also-do chain loops back.
                if (!seen.add(t)) {
                    return false;
                }
                // A chain name that list 1 lacks ends the walk instead of failing it.
                t = t.isChainTrigger() ? (Trigger) find(triggers, t.getChainTriggerName()) : null;
            }
            // Nothing seen means list 1 has no Trigger named label.
            if (seen.isEmpty()) {
                return false;
            }
            labels.add(label);
            slots.add(Integer.valueOf(userSlot));
            return true;
        }

        /**
         * Numbers every Trigger reachable from the labels (the first label's first) and generates
         * their module bytes. False when a reference names nothing in its list.
         */
        public boolean resolve_and_generate() throws OutOfDeviceMemory {
            starts = new ArrayList<Integer>();
            modules = new ArrayList<Trigger>();
            numbers = new HashMap<String, Integer>();
            offsets = new ArrayList<Integer>();
            // All results are rebuilt, so calling this again after more adds starts over.
            missing = false;
            for (String label : labels) {
                // Labels are resolved before any generation, so their Triggers take the lowest
                // module numbers.
                starts.add(Integer.valueOf(ref(label)));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // generate adds the modules it references, so the list grows while it is walked
            for (int k = 0; k < modules.size() && !missing; k++) {
                offsets.add(Integer.valueOf(out.size()));
                generate(modules.get(k), out);
            }
            if (missing) {
                return false;
            }
            code = out.toByteArray();
            // 32 module addresses fit at +0x10..+0x4F, module bytes at +0x50..+0x1FF
            if (modules.size() > 32 || code.length > 0x200 - 0x50) {
                throw new OutOfDeviceMemory();
            }
            return true;
        }

        /**
         * Writes the generated area and makes the box use it: permanent memory replaces the user
         * modes and reloads them; the scratch pad adds its entries to the live user modes and starts
         * the user mode of the last add.
         */
        public boolean send() throws ResultWouldBeOutOfRange {
            int maxSlot = 0;
            for (Integer slot : slots) {
                // the box has user modes 1..6 (0x88..0x8D)
                if (slot.intValue() < 1 || slot.intValue() > USER_MODES) {
                    throw new ResultWouldBeOutOfRange();
                }
                maxSlot = Math.max(maxSlot, slot.intValue());
            }
            status("Downloading routine...");
            int base = permanent ? PERMANENT : SCRATCH_PAD;
            // the area from +0x02 (never the signature at +0x00/+0x01) to the end of the module bytes
            byte[] area = new byte[0x50 - 0x02 + code.length];
            // The user-mode count is the highest slot used, not the number of adds. A skipped slot
            // keeps start module 0.
            area[0x02 - 0x02] = (byte) maxSlot;
            for (int i = 0; i < slots.size(); i++) {
                // Slot 1 goes to +0x03 and slot 6 to +0x08. A slot added twice keeps the later
                // start.
                area[0x03 - 0x02 + slots.get(i).intValue() - 1] = starts.get(i).byteValue();
            }
            area[0x09 - 0x02] = (byte) modules.size();
            for (int k = 0; k < offsets.size(); k++) {
                // Example: a scratch pad module at code offset 0x10 sits at 0x4200 + 0x50 + 0x10 =
                // 0x4260, stored as 0x42, 0x60.
                int address = base + 0x50 + offsets.get(k).intValue();
                area[0x10 - 0x02 + 2 * k] = (byte) (address >> 8);
                area[0x11 - 0x02 + 2 * k] = (byte) address;
            }
            System.arraycopy(code, 0, area, 0x50 - 0x02, code.length);
            // Slot 3 gives 0x88 + 2 = 0x8A. This throws on an empty slot list.
            lastTopModeWritten = (byte) (FIRST_USER_MODE + slots.get(slots.size() - 1).intValue() - 1);
            boolean ok = writeBytes(base + 0x02, area);
            if (permanent) {
                // The box reads the rewritten permanent table only after this reload command.
                ok = ok && writeBytes(COMMAND, new byte[] {RELOAD_USER_MODES});
            } else {
                for (int i = 0; i < slots.size() && ok; i++) {
                    // The scratch pad copies take effect only once their starts are in the live
                    // user-mode table at 0x4018.
                    ok = writeBytes(USER_MODE_TABLE + slots.get(i).intValue() - 1, new byte[] {starts.get(i).byteValue()});
                }
                Byte count = ok ? readByte(USER_MODE_COUNT) : null;
                // The live count can only grow here: it becomes the larger of the box's count and
                // maxSlot, read unsigned.
                ok = count != null && writeBytes(USER_MODE_COUNT, new byte[] {(byte) Math.max(count.byteValue() & 0xFF, maxSlot)})
                        && writeBytes(MODE, new byte[] {lastTopModeWritten, START_MODE});
            }
            status(ok ? "Routine download complete" : "Routine download failed");
            return ok;
        }

        /** The mode byte (0x88..0x8D) of the user mode of the last add, once sent. */
        public byte getLastTopModeWritten() {
            return lastTopModeWritten;
        }

        /**
         * Module number of the named Trigger of list 1, which joins the modules on first use; 0 for
         * no target. A name list 1 lacks sets missing.
         */
        private int ref(String name) {
            if (isNoTarget(name)) {
                return 0;
            }
            Integer number = numbers.get(name);
            if (number == null) {
                Trigger t = (Trigger) find(triggers, name);
                if (t == null) {
                    missing = true;
                    return 0;
                }
                // Numbers follow the order of first reference: the first label gets 0x01
                // (permanent) or 0x41 (scratch pad). This order also sets each module's slot in
                // the address table.
                number = Integer.valueOf((permanent ? 0x01 : 0x41) + modules.size());
                modules.add(t);
                numbers.put(name, number);
            }
            return number.intValue();
        }

        /** Appends the module bytes of one Trigger (see Module bytes and Channel registers in the class comment). */
        private void generate(Trigger t, ByteArrayOutputStream out) {
            if (t.isRaw()) {
                Object[] data = t.getRawData();
                // String entries are module references written as their number. A no-target or
                // missing name writes nothing, and missing then fails the whole resolve. Other
                // entries must be Bytes and are written as they are.
                for (int i = 0; data != null && i < data.length; i++) {
                    if (data[i] instanceof String) {
                        int m = ref((String) data[i]);
                        if (m != 0) {
                            out.write(m);
                        }
                    } else {
                        out.write(((Byte) data[i]).byteValue());
                    }
                }
            } else {
                // Only a choice other than Trigger's default (A only) is written, so modules run
                // after a Channel module act on the channel it chose.
                if (t.isChannelsChange() && (!t.isAffectChannelA() || t.isAffectChannelB())) {
                    put(out, 0x85, (t.isAffectChannelA() ? 1 : 0) | (t.isAffectChannelB() ? 2 : 0));
                }
                if (t.isMultiAMinChange()) {
                    put(out, 0x8C, t.getMultiAMin());
                }
                if (t.isMultiAMaxChange()) {
                    put(out, 0x8D, t.getMultiAMax());
                }
                if (t.isRandomMinChange()) {
                    put(out, 0x8E, t.getRandomMin());
                }
                if (t.isRandomMaxChange()) {
                    put(out, 0x8F, t.getRandomMax());
                }
                if (t.isOutputChange()) {
                    put(out, 0x90, (t.isOutputEnable() ? 0x01 : 0) | (t.isOutputPositive() ? 0x02 : 0)
                            | (t.isOutputNegative() ? 0x04 : 0) | (t.isOutputAlternate() ? 0x08 : 0)
                            | (t.isOutputInvert() ? 0x10 : 0) | (t.isOutputAudioGate() ? 0x20 : 0));
                }
                value(out, 0x92, t.getTimeLimitTime());
                if (t.isTimeLimitUnitChange()) {
                    masked(out, 0x93, 0x03, t.getTimeLimitUnitMask());
                }
                if (t.isTimeLimitExecuteTriggerChange()) {
                    // A no-target name gives module 0 here.
                    put(out, 0x94, ref(t.getTimeLimitExecuteTriggerName()));
                }
                if (t.isControlFlagChange()) {
                    put(out, 0x95, t.getControlFlagMask());
                }
                if (t.isExtTriggerEnableChange()) {
                    put(out, 0x96, t.isExtTriggerEnable() ? 1 : 0);
                }
                if (t.isExtTriggerChange()) {
                    put(out, 0x97, ref(t.getExtTriggerName()));
                }
                // "off always" is an on time of 0, "on always" an off time of 0
                if (t.isGateOffAlways()) {
                    put(out, GATE_ON_TIME, 0);
                } else {
                    value(out, GATE_ON_TIME, t.getGateOnTime());
                }
                if (t.isGateOnAlways()) {
                    put(out, GATE_OFF_TIME, 0);
                } else {
                    value(out, GATE_OFF_TIME, t.getGateOffTime());
                }
                // Trigger keeps the gate-on source in bits 5-6 and the gate-off source in bits 2-3;
                // the register, like the live panel, has on in 0x0C and off in 0x60.
                masked(out, GATE_SELECT,
                        (t.isGateUnitChange() ? 0x03 : 0) | (t.isGateOnFromChange() ? 0x0C : 0) | (t.isGateOffFromChange() ? 0x60 : 0),
                        t.getGateUnitMask() | (t.getGateOnFromActionMask() & 0xFF) >> 3 | t.getGateOffFromActionMask() << 3);
                group(out, 0x9C, t.getIntensityRamp());
                group(out, INTMOD, t.getIntensityMod());
                group(out, FREQ, t.getFreqRamp());
                group(out, WIDTH, t.getWidthRamp());
            }
            if (t.isChainTrigger()) {
                int m = ref(t.getChainTriggerName());
                if (m != 0) {
                    // put writes the run-module opcode 0x01 followed by m.
                    put(out, 0x01, m);
                }
            }
            // Every module ends in 0x00, after any chain to the next module.
            out.write(0x00);
        }

        /** Appends the stores of one register group (value +0, min +1, max +2, rate +3, step +4, min/max action +5/+6, select +7). */
        private void group(ByteArrayOutputStream out, int reg, TriggerParameterSet tps) {
            // A missing parameter set marks the whole resolve as failed, but the actions below are
            // still written.
            if (tps.isParameterSetChange() && !isNoTarget(tps.getParameterSetName())) {
                ParameterSet ps = (ParameterSet) find(parameterSets, tps.getParameterSetName());
                if (ps == null) {
                    missing = true;
                    return;
                }
                value(out, reg, ps.getInitialValue());
                value(out, reg + MIN, ps.getMinValue());
                value(out, reg + MAX, ps.getMaxValue());
                value(out, reg + RATE, ps.getTimerTime());
                value(out, reg + 4, ps.getIncDecValue());
                masked(out, reg + SELECT,
                        (ps.isValueChange() ? 0x1C : 0) | (ps.isRateChange() ? 0xE0 : 0) | (ps.isTimerChangeUnit() ? 0x03 : 0),
                        ps.getValueActionMask() | ps.getRateActionMask() | ps.getTimerUnitMask());
            }
            if (tps.isMinTriggerActionChange()) {
                put(out, reg + 5, action(tps.getMinTriggerAction(), tps.getMinExecuteTriggerName()));
            }
            if (tps.isMaxTriggerActionChange()) {
                put(out, reg + 6, action(tps.getMaxTriggerAction(), tps.getMaxExecuteTriggerName()));
            }
        }

        /** The action byte: 0xFC restart, 0xFD reverse, 0xFE reverse flip, the target module, else 0xFF hold. */
        private int action(TriggerAction a, String target) {
            if (a == TriggerAction.RESTART) {
                return 0xFC;
            }
            if (a == TriggerAction.REVERSE) {
                return 0xFD;
            }
            if (a == TriggerAction.REVERSE_FLIP) {
                return 0xFE;
            }
            // An EXECUTE with no target or a missing one falls back to hold (0xFF).
            int m = a == TriggerAction.EXECUTE ? ref(target) : 0;
            return m != 0 ? m : 0xFF;
        }

        private void value(ByteArrayOutputStream out, int reg, Value v) {
            if (v.isChange()) {
                put(out, reg, v.getValue());
            }
        }

        private void put(ByteArrayOutputStream out, int op, int v) {
            out.write(op);
            out.write(v);
        }

        /** register = (register &amp; ~mask) | (v &amp; mask), nothing when mask is 0. */
        private void masked(ByteArrayOutputStream out, int reg, int mask, int v) {
            if (mask != 0) {
                out.write(0x02);
                out.write(reg);
                out.write(mask);
                // v is masked so bits outside the mask can never be written.
                out.write(v & mask);
            }
        }
    }

    /** The element of list whose toString (a Trigger's or ParameterSet's name) equals name exactly, or null. */
    private static Object find(ListModel list, String name) {
        // A null name, or an empty list, gives null.
        for (int i = 0; name != null && i < list.getSize(); i++) {
            if (name.equals(list.getElementAt(i).toString())) {
                return list.getElementAt(i);
            }
        }
        return null;
    }

    /** A reference to a name ending in "&lt;Nothing Else&gt;" (any case) has no target: the designer's "do nothing". */
    private static boolean isNoTarget(String name) {
        // Only the ending counts, so any prefix before "<nothing else>" is ignored.
        return name != null && name.toLowerCase().endsWith("<nothing else>");
    }

    /**
     * Creates an empty module set over the two lists, which are read at add and resolve time.
     *
     * @throws EOFException when there is no link to the box
     */
    public ModuleSet createModuleSet(boolean permanent, ListModel triggers, ListModel parameterSets) throws EOFException {
        if (!isEstablished()) {
            // No module set can be made without a link.
            throw new EOFException("No link to the box");
        }
        return new ModuleSet(permanent, triggers, parameterSets);
    }

    // ---------------------------------------------------------------- end of ModuleSet region

    private static final byte[] SYNC = {0x00};
    private static final byte[] LINK_RESET = {0x28, (byte) 0xAA};
    private static final byte KEY_EXCHANGE = 0x2F;
    private static final byte READ = 0x3C;
    private static final byte WRITE = 0x0D;
    /**
     * 3 + 12 = 15 is the largest count the high nibble of the first packet byte can hold.
     */
    private static final int MAX_WRITE = 12;
    /** The longest wait for one packet: three attempts of the slow special packet, and some. */
    private static final long REPLY_WAIT = 4000;
    private static final int BAUD = 19200;

    private volatile Status statusProvider;
    private final byte designator;
    private byte signatureId;
    private final Bvalue key = new Bvalue();
    private final Object connectLock = new Object();
    private volatile SerialPort port;
    private volatile CommPacketQueue queue;
    private volatile boolean established = false;
    private volatile boolean establishing = false;
    private final byte[] identity = new byte[6];

    public ET312(Status statusProvider, byte designator) {
        this.statusProvider = statusProvider;
        this.designator = designator;
    }

    /** The program's signature byte, kept in the box's permanent memory once it is set up. */
    public void setSignatureId(byte signatureId) {
        this.signatureId = signatureId;
    }

    public void setStatusProvider(Status s) {
        this.statusProvider = s;
    }

    /** Shows a message on the status provider set last, if any. */
    void status(String message) {
        Status s = this.statusProvider;
        if (s != null) {
            s.writeStatusBar(message);
        }
    }

    /**
     * Tries each serial port until the box answers: resets the link, exchanges the key and reads
     * the box's identity. Blocks while it works and never throws; isEstablished() tells the outcome.
     */
    public void findPort() {
        // connectLock lets only one search run at a time; later callers wait for it.
        synchronized (this.connectLock) {
            // establishing is raised before the old port is closed, so failures during the search
            // do not count as a lost link.
            this.establishing = true;
            this.established = false;
            try {
                closePort();
                status("Searching for the device...");
                Enumeration ports = CommPortIdentifier.getPortIdentifiers();
                // The search stops at the first port whose tryPort succeeds.
                while (ports.hasMoreElements() && !this.established) {
                    CommPortIdentifier id = (CommPortIdentifier) ports.nextElement();
                    // A failed port is closed before the next one is tried, so only one port is
                    // ever held open.
                    if (id.getPortType() == CommPortIdentifier.PORT_SERIAL && !tryPort(id)) {
                        closePort();
                    }
                }
                status(this.established ? "Device found" : "No device found");
            } catch (RuntimeException ex) {
                closePort();
                status("No device found");
            } finally {
                this.establishing = false;
            }
        }
    }

    private boolean tryPort(CommPortIdentifier id) {
        try {
            // This waits up to 2000 ms for the port to be released by another owner.
            this.port = (SerialPort) id.open("ErosLink", 2000);
            this.port.setSerialPortParams(BAUD, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            // This is 0 again for each port tried, because the reset and the key exchange must go
            // out with the value 0.
            this.key.set((byte) 0);
            this.queue = new CommPacketQueue(this.port, this.key);
        } catch (Exception ex) {
            return false;
        }
        byte[] reply = exchange(LINK_RESET);
        if (reply == null || reply[0] != 0x07) {
            return false;
        }
        reply = exchange(new byte[] {KEY_EXCHANGE, this.designator});
        // A key exchange reply is exactly 0x21, the box byte and the checksum.
        if (reply == null || reply.length != 3 || reply[0] != 0x21) {
            return false;
        }
        // The key is set only after the reply, so the exchange itself goes out with key 0.
        // Example: designator 0x10 and reply byte 0x30 give 0x10 ^ 0x30 ^ 0x55 = 0x75.
        this.key.set((byte) (this.designator ^ reply[1] ^ 0x55));
        // This is the first packet under the new key; no reply means the key or the link failed.
        if (exchange(SYNC) == null) {
            return false;
        }
        for (int i = 0; i < this.identity.length; i++) {
            // The identity bytes are read one by one from 0x4000..0x4005. A failure part way
            // leaves earlier ones already overwritten.
            reply = exchange(new byte[] {READ, (byte) ((IDENTITY + i) >> 8), (byte) (IDENTITY + i)});
            if (reply == null || reply.length != 3) {
                return false;
            }
            this.identity[i] = reply[1];
        }
        this.established = true;
        return true;
    }

    private void closePort() {
        if (this.queue != null) {
            this.queue.requestStop();
            this.queue = null;
        }
        if (this.port != null) {
            this.port.close();
            this.port = null;
        }
    }

    /** Receives one reply on the queue's worker; never waits there. */
    private static class Reply implements CommResponseListener {
        private byte[] bytes;
        private boolean done = false;

        public synchronized void response(byte[] response) {
            this.bytes = response;
            // done is set even for a null response, so a failed exchange wakes the waiter at once.
            this.done = true;
            notifyAll();
        }

        synchronized byte[] await() {
            long end = System.currentTimeMillis() + REPLY_WAIT;
            // The loop recomputes the remaining time after each wake, so early wakes never extend
            // the total past REPLY_WAIT.
            for (long left = REPLY_WAIT; !this.done && left > 0; left = end - System.currentTimeMillis()) {
                try {
                    wait(left);
                } catch (InterruptedException ex) {
                    // On interruption this returns whatever has arrived, possibly null.
                    break;
                }
            }
            return this.bytes;
        }
    }

    /** A failed exchange means the link is lost. */
    private class LinkWatch implements CommResponseListener {
        public void response(byte[] response) {
            // This matches exchange: during a search, failures do not touch the flag.
            if (response == null && !ET312.this.establishing) {
                ET312.this.established = false;
            }
        }
    }

    /** Sends one packet and waits for its reply; null when none came, and the link is then lost. */
    private byte[] exchange(byte[] packet) {
        // The queue field is copied once, so a concurrent closePort cannot null it between the
        // check and the send.
        CommPacketQueue q = this.queue;
        if (q == null) {
            return null;
        }
        Reply reply = new Reply();
        try {
            q.sendPacket(packet, reply);
        } catch (NullPointerException stopped) {
            return null;
        }
        byte[] bytes = reply.await();
        // While findPort runs, failures do not touch established, because findPort sets it itself.
        if (bytes == null && !this.establishing) {
            this.established = false;
        }
        return bytes;
    }

    private static byte[] writePacket(int address, byte[] data, int from, int count) {
        byte[] packet = new byte[3 + count];
        // The high nibble counts the bytes before the checksum: three header bytes plus the data.
        // One byte gives 0x4D and twelve bytes give 0xFD, so count must stay between 1 and 12.
        packet[0] = (byte) (((3 + count) << 4) | WRITE);
        packet[1] = (byte) (address >> 8);
        packet[2] = (byte) address;
        System.arraycopy(data, from, packet, 3, count);
        return packet;
    }

    /** Reads one byte of the box's memory; null when the exchange fails (the link is then lost). */
    Byte readByte(int address) {
        if (!this.established) {
            return null;
        }
        byte[] reply = exchange(new byte[] {READ, (byte) (address >> 8), (byte) address});
        return (reply == null || reply.length != 3) ? null : Byte.valueOf(reply[1]);
    }

    /** Writes bytes to consecutive addresses, waiting for each packet's acknowledgement; false on failure. */
    boolean writeBytes(int address, byte[] data) {
        for (int i = 0; i < data.length; i += MAX_WRITE) {
            // This is checked before each packet, so a lost link stops the write after the failing
            // packet.
            if (!this.established) {
                return false;
            }
            byte[] reply = exchange(writePacket(address + i, data, i, Math.min(MAX_WRITE, data.length - i)));
            // The box acknowledges each write with 0x06. Earlier packets stay written when a later
            // one fails.
            if (reply == null || reply[0] != 0x06) {
                return false;
            }
        }
        return true;
    }

    /** Writes one byte without waiting, so the event thread is not held up. */
    private void post(int address, byte value) {
        CommPacketQueue q = this.queue;
        if (this.established && q != null) {
            try {
                // Nothing waits for the reply. A failed write only shows as established turning
                // false.
                q.sendPacket(writePacket(address, new byte[] {value}, 0, 1), new LinkWatch());
            } catch (NullPointerException stopped) {
                // A stopped queue means the link is gone.
                this.established = false;
            }
        }
    }

    private byte readMode(int address) {
        Byte b = readByte(address);
        // A failed read gives 0, which looks the same as a stored 0.
        return b == null ? 0 : b.byteValue();
    }

    public CheckSignatureResult checkSignature() {
        if (!this.established) {
            // This may block for a full port search.
            findPort();
        }
        Byte first = readByte(PERMANENT);
        Byte second = readByte(PERMANENT + 1);
        if (first == null || second == null) {
            return CheckSignatureResult.NOT_CONNECTED;
        }
        // KNOWN needs both 'E' and this program's signatureId at 0x8000/0x8001.
        return (first.byteValue() == 'E' && second.byteValue() == this.signatureId)
            ? CheckSignatureResult.KNOWN : CheckSignatureResult.NEW;
    }

    public boolean isEstablished() {
        return this.established;
    }

    public boolean isEstablishing() {
        return this.establishing;
    }

    /** Empties the user-mode table of the permanent memory and marks the box as set up. */
    public boolean eraseUserModes() {
        status("Erasing user routines...");
        // Eight zeros clear +0x02..+0x09: the user-mode count, the six start modules and the
        // module count. The signature is written only after that, and the reload comes last.
        boolean ok = writeBytes(PERMANENT + 2, new byte[8])
            && writeBytes(PERMANENT, new byte[] {'E', this.signatureId})
            && writeBytes(COMMAND, new byte[] {RELOAD_USER_MODES});
        status(ok ? "User routines erased" : "Erasing user routines failed");
        return ok;
    }

    public byte getBoxModel() {
        return this.identity[0];
    }

    public byte getBoxMajorVersion() {
        return this.identity[1];
    }

    public byte getBoxMinorVersion() {
        return this.identity[2];
    }

    public byte getBoxInternalRev() {
        return this.identity[3];
    }

    public byte getBoxSerial1() {
        return this.identity[4];
    }

    public byte getBoxSerial2() {
        return this.identity[5];
    }

    public static String getModeName(byte mode) {
        // 0x76 gives index 0 ("Waves"), and 0x88 gives 18 ("User 1").
        int i = (mode & 0xFF) - FIRST_MODE;
        if (i >= 0 && i < MODE_NAMES.length) {
            return MODE_NAMES[i];
        }
        return "Unknown mode " + (mode & 0xFF);
    }

    public static boolean isUserModeNum(byte mode) {
        // & 0xFF is needed because 0x88 is negative as a byte.
        int k = (mode & 0xFF) - (FIRST_USER_MODE & 0xFF);
        return k >= 0 && k < USER_MODES;
    }

    public boolean isModeNumSelectable(byte mode) {
        if (isUserModeNum(mode)) {
            // A user mode is selectable only below the live count. A count of 2 allows 0x88 and
            // 0x89, and a failed read allows none.
            return (mode & 0xFF) - (FIRST_USER_MODE & 0xFF) < getCurrentUserModeCount();
        }
        // The built-in modes are 0x76..0x87.
        return (mode & 0xFF) >= FIRST_MODE && (mode & 0xFF) < (FIRST_USER_MODE & 0xFF);
    }

    public int getCurrentUserModeCount() {
        return readMode(USER_MODE_COUNT);
    }

    public byte getCurrentModeNum() {
        return readMode(MODE);
    }

    /** Stores the mode, then has the box start it. */
    public void setCurrentMode(byte mode) {
        post(MODE, mode);
        post(COMMAND, START_MODE);
    }

    public byte getCurrentSplitAModeNum() {
        return readMode(SPLIT_A_MODE);
    }

    public byte getCurrentSplitBModeNum() {
        return readMode(SPLIT_B_MODE);
    }

    public void initiateModeRamp() {
        post(COMMAND, MODE_RAMP);
    }

    /** Locks the box's own controls while the computer drives it. */
    public void lockoutControls(boolean lockout) {
        post(LOCKOUT, (byte) (lockout ? 1 : 0));
    }

    public PowerLevel getCurrentPower() {
        Byte b = readByte(POWER);
        if (b == null) {
            return PowerLevel.UNKNOWN;
        }
        switch (b.byteValue()) {
            case 0:
                return PowerLevel.LOW;
            case 1:
                return PowerLevel.NORMAL;
            case 2:
                return PowerLevel.HIGH;
            default:
                return PowerLevel.UNKNOWN;
        }
    }

    public Byte getCurrentLevel(ChannelID c) {
        return readByte(c == ChannelID.A ? LEVEL_A : LEVEL_B);
    }

    public void setCurrentLevel(byte level, ChannelID c) {
        post(c == ChannelID.A ? LEVEL_A : LEVEL_B, level);
    }

    public Byte getCurrentMaValue() {
        return readByte(MA_VALUE);
    }

    public void setCurrentMaValue(byte value) {
        post(MA_VALUE, value);
    }

    private Byte get(ChannelID c, int offset) {
        return readByte(c.base + offset);
    }

    private void set(Byte v, ChannelID c, int offset) {
        if (v != null) {
            // A null value writes nothing.
            post(c.base + offset, v.byteValue());
        }
    }

    public Byte getCurrentGateOnTime(ChannelID c) { return get(c, GATE_ON_TIME); }
    public void setCurrentGateOnTime(Byte v, ChannelID c) { set(v, c, GATE_ON_TIME); }
    public Byte getCurrentGateOffTime(ChannelID c) { return get(c, GATE_OFF_TIME); }
    public void setCurrentGateOffTime(Byte v, ChannelID c) { set(v, c, GATE_OFF_TIME); }
    public Byte getCurrentGateSelect(ChannelID c) { return get(c, GATE_SELECT); }
    public void setCurrentGateSelect(Byte v, ChannelID c) { set(v, c, GATE_SELECT); }
    public Byte getCurrentIntmodValue(ChannelID c) { return get(c, INTMOD); }
    public void setCurrentIntmodValue(Byte v, ChannelID c) { set(v, c, INTMOD); }
    public Byte getCurrentIntmodMin(ChannelID c) { return get(c, INTMOD + MIN); }
    public void setCurrentIntmodMin(Byte v, ChannelID c) { set(v, c, INTMOD + MIN); }
    public Byte getCurrentIntmodMax(ChannelID c) { return get(c, INTMOD + MAX); }
    public void setCurrentIntmodMax(Byte v, ChannelID c) { set(v, c, INTMOD + MAX); }
    public Byte getCurrentIntmodRate(ChannelID c) { return get(c, INTMOD + RATE); }
    public void setCurrentIntmodRate(Byte v, ChannelID c) { set(v, c, INTMOD + RATE); }
    public Byte getCurrentIntmodSelect(ChannelID c) { return get(c, INTMOD + SELECT); }
    public void setCurrentIntmodSelect(Byte v, ChannelID c) { set(v, c, INTMOD + SELECT); }
    public Byte getCurrentFreqValue(ChannelID c) { return get(c, FREQ); }
    public void setCurrentFreqValue(Byte v, ChannelID c) { set(v, c, FREQ); }
    public Byte getCurrentFreqMin(ChannelID c) { return get(c, FREQ + MIN); }
    public void setCurrentFreqMin(Byte v, ChannelID c) { set(v, c, FREQ + MIN); }
    public Byte getCurrentFreqMax(ChannelID c) { return get(c, FREQ + MAX); }
    public void setCurrentFreqMax(Byte v, ChannelID c) { set(v, c, FREQ + MAX); }
    public Byte getCurrentFreqRate(ChannelID c) { return get(c, FREQ + RATE); }
    public void setCurrentFreqRate(Byte v, ChannelID c) { set(v, c, FREQ + RATE); }
    public Byte getCurrentFreqSelect(ChannelID c) { return get(c, FREQ + SELECT); }
    public void setCurrentFreqSelect(Byte v, ChannelID c) { set(v, c, FREQ + SELECT); }
    public Byte getCurrentWidthValue(ChannelID c) { return get(c, WIDTH); }
    public void setCurrentWidthValue(Byte v, ChannelID c) { set(v, c, WIDTH); }
    public Byte getCurrentWidthMin(ChannelID c) { return get(c, WIDTH + MIN); }
    public void setCurrentWidthMin(Byte v, ChannelID c) { set(v, c, WIDTH + MIN); }
    public Byte getCurrentWidthMax(ChannelID c) { return get(c, WIDTH + MAX); }
    public void setCurrentWidthMax(Byte v, ChannelID c) { set(v, c, WIDTH + MAX); }
    public Byte getCurrentWidthRate(ChannelID c) { return get(c, WIDTH + RATE); }
    public void setCurrentWidthRate(Byte v, ChannelID c) { set(v, c, WIDTH + RATE); }
    public Byte getCurrentWidthSelect(ChannelID c) { return get(c, WIDTH + SELECT); }
    public void setCurrentWidthSelect(Byte v, ChannelID c) { set(v, c, WIDTH + SELECT); }
}
