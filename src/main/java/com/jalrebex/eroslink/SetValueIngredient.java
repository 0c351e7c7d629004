/*
 * Turns one percentage into fixed settings for intensity, frequency and/or pulse width, scaled
 * onto device byte ranges, and saves its settings in a versioned form. genLowLevel builds one
 * Trigger. For each selected channel it calls buildTriggerSet, which appends a ParameterSet to the
 * shared parameterSets list and returns a TriggerParameterSet that refers to that set by name. The
 * trigger itself is then appended to triggers. writeObject always writes the newest layout, while
 * readObject accepts five version strings, fills defaults for fields that older layouts lack, and
 * verifies a CRC.
 */
package com.jalrebex.eroslink;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.DefaultListModel;

public class SetValueIngredient extends AbstractIngredient {

    public static String getIngredientName() {
	return "Set Value";
    }

    public static String getDescription() {
	return "<html><body>Sets intensity, frequency, and/or pulse-width to a specific value. 0 is the minimum legal value and 100 is the maximum legal value for the specified items.<p>Normally, the new value will be set, and any ramps will be canceled, unless you uncheck Cancel Ramp. In this case, the new value will be set, and the ramp will continue from that value.<p>You can also specify that the value should come from an advanced parameter in the device instead of the specified  percentage. In this case, ramps must be canceled.<p>Normally leave Unscaled unchecked, see Ramp for a description.</body></html>";
    }

    private double value;

    /**
     * Clamps to the range 0 to 100, so 150 is stored as 100 and -5 as 0.
     */
    public void setValue(double value) {
	if (value < 0) {
	    this.value = 0;
	} else if (value > 100) {
	    this.value = 100;
	} else {
	    this.value = value;
	}
    }

    public double getValue() {
	return this.value;
    }

    private boolean intensity;
    private boolean pulseWidth;
    private boolean frequency;

    private boolean fullRange; // when set, intensity and pulse width scale from the lowest device value
    private boolean cancelIntensityRamp;
    private boolean cancelFrequencyRamp;
    private boolean cancelPulseWidthRamp;

    /**
     * NATIVE makes buildTriggerSet send the scaled percentage. Any other choice makes it leave the
     * initial value unset and choose a different value action mask.
     */
    private ValueFrom intensityValueFrom = ValueFrom.NATIVE;
    private ValueFrom frequencyValueFrom = ValueFrom.NATIVE;
    private ValueFrom pulseWidthValueFrom = ValueFrom.NATIVE;

    /**
     * Gives the ParameterSet the name prefix + nameExt + instance name and copies that name onto
     * the result, which is how the trigger finds the set. The set is appended to parameterSets as
     * a side effect, and only the trigger-side half is returned. The value argument is used only
     * in the NATIVE branch.
     */
    private TriggerParameterSet buildTriggerSet(String prefix, String nameExt, DefaultListModel parameterSets,
	    int value, boolean cancelRamp, ValueFrom valueFrom) { // cancelramp involves a timer setting
	TriggerParameterSet result = new TriggerParameterSet();
	ParameterSet ps = new ParameterSet();
	ps.setName(prefix + nameExt + getInstanceName());
	result.setParameterSetChange(true);
	result.setParameterSetName(ps.getName());

	ps.setValueChange(true);
	if (valueFrom == ValueFrom.ADVANCED_PARAM) {
	    ps.setValueActionMask((byte) 4);
	} else if (valueFrom == ValueFrom.OTHER_CHANNEL) {
	    ps.setValueActionMask((byte) 12);
	} else if (valueFrom == ValueFrom.MULTI_ADJUST) {
	    ps.setValueActionMask((byte) 8);
	} else {
	    ps.setInitialValue(new Value(value));
	    ps.setValueActionMask((byte) 0);
	}
	// Cancelling zeroes the rate mask, the inc/dec value and the timer unit mask, and sets both
	// min and max trigger actions to HOLD_VALUE. Without cancelling, those fields are left
	// unchanged, so a running ramp continues from the new value.
	if (cancelRamp) {
	    ps.setRateChange(true);
	    ps.setRateActionMask((byte) 0);

	    ps.setIncDecValue(0);
	    ps.setTimerChangeUnit(true);
	    ps.setTimerUnitMask((byte) 0);
	    
	    result.setMaxTriggerActionChange(true);
	    result.setMinTriggerActionChange(true);
	    result.setMaxTriggerAction(TriggerAction.HOLD_VALUE);
	    result.setMinTriggerAction(TriggerAction.HOLD_VALUE);
	}
	parameterSets.addElement(ps);
	return result;
    }

    /**
     * Parameter sets are appended in the order intensity, frequency, pulse width, each only if
     * selected. The trigger is always appended last, even when no channel is selected.
     */
    public void genLowLevel(String prefix, DefaultListModel triggers, DefaultListModel parameterSets) {
	Trigger t = new Trigger();
	setTriggerCommon(prefix, t);
	if (isIntensity()) {
	    // Maps 0..100 onto 127..255, or 0..255 with full range, and the int cast truncates.
	    // Example: value 50 without full range gives 127 + (int)(50*128/100) = 191, and with full
	    // range gives (int)(127.5) = 127.
	    int minValue = (isFullRange()) ? 0 : 127;
	    int maxValue = 255;
	    t.setIntensityMod(buildTriggerSet(prefix, "int", parameterSets, minValue + (int) (getValue() * (maxValue - minValue) / 100), isCancelIntensityRamp(), getIntensityValueFrom()));
	}
	if (isFrequency()) {
	    int minValue = 8;
	    int maxValue = 255;
	    // Frequency is inverted and ignores full range: value 0 gives 8 + 247 = 255, value 100
	    // gives 8, and value 50 gives 8 + (int)(123.5) = 131.
	    t.setFreqRamp(buildTriggerSet(prefix, "freq", parameterSets, minValue + (int) ((100 - getValue()) * (maxValue - minValue) / 100), isCancelFrequencyRamp(), getFrequencyValueFrom()));
	}
	if (isPulseWidth()) {
	    // Example: value 50 without full range gives 70 + (int)(50*185/100) = 70 + 92 = 162, and
	    // with full range gives 50 + (int)(102.5) = 152.
	    int minValue = (isFullRange()) ? 50 : 70;
	    int maxValue = 255;
	    t.setWidthRamp(buildTriggerSet(prefix, "width", parameterSets, minValue + (int) (getValue() * (maxValue - minValue) / 100), isCancelPulseWidthRamp(), getPulseWidthValueFrom()));
	}
	triggers.addElement(t);
    }

    public void setIntensity(boolean intensity) {
	this.intensity = intensity;
    }

    public boolean isIntensity() {
	return this.intensity;
    }

    public void setPulseWidth(boolean pulseWidth) {
	this.pulseWidth = pulseWidth;
    }

    public boolean isPulseWidth() {
	return this.pulseWidth;
    }

    public void setFrequency(boolean frequency) {
	this.frequency = frequency;
    }

    public boolean isFrequency() {
	return this.frequency;
    }

    public void setFullRange(boolean value) {
	fullRange = value;
    }

    public boolean isFullRange() {
	return fullRange;
    }

    public void setCancelIntensityRamp(boolean value) {
	cancelIntensityRamp = value;
    }

    public boolean isCancelIntensityRamp() {
	return cancelIntensityRamp;
    }

    public void setCancelFrequencyRamp(boolean value) {
	cancelFrequencyRamp = value;
    }

    public boolean isCancelFrequencyRamp() {
	return cancelFrequencyRamp;
    }

    public void setCancelPulseWidthRamp(boolean value) {
	cancelPulseWidthRamp = value;
    }

    public boolean isCancelPulseWidthRamp() {
	return cancelPulseWidthRamp;
    }

    public void setIntensityValueFrom(ValueFrom valueFrom) {
	intensityValueFrom = valueFrom;
    }

    public ValueFrom getIntensityValueFrom() {
	return intensityValueFrom;
    }
    public void setFrequencyValueFrom(ValueFrom valueFrom) {
	frequencyValueFrom = valueFrom;
    }

    public ValueFrom getFrequencyValueFrom() {
	return frequencyValueFrom;
    }
    public void setPulseWidthValueFrom(ValueFrom valueFrom) {
	pulseWidthValueFrom = valueFrom;
    }

    public ValueFrom getPulseWidthValueFrom() {
	return pulseWidthValueFrom;
    }

    /**
     * Read and written only by the serialization code here, and defaults to true for layouts older
     * than V4.
     */
    private boolean storedFlag = true;

    private void setStoredFlag(boolean value) {
	storedFlag = value;
    }

    private boolean getStoredFlag() {
	return storedFlag;
    }

    static final long serialVersionUID = -3794252888287300304L;
    private static final String VERSION_1 = "V1-20011107";
    private static final String VERSION_2 = "V2-20030226";
    private static final String VERSION_3 = "V3-20030328";
    private static final String VERSION_4A = "V4-20030423";
    private static final String VERSION_4B = "V4-20030425";

    /**
     * Passed to both helpers, so reading and writing must use the same stream type.
     */
    private static final byte STREAM_TYPE = 5;

    /**
     * Always writes the V4B layout. The field order here must match the final branch of
     * readObject, and recordCrc comes after every field.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
	SerializeWriteHelper writer = SerializeWriteHelper.getInstance(oos,
		STREAM_TYPE);
	writer.writeStringObject(VERSION_4B);

	writer.writeDouble(getValue());
	writer.writeBoolean(isIntensity());
	writer.writeBoolean(isFrequency());
	writer.writeBoolean(isPulseWidth());
	writer.writeBoolean(isFullRange());
	writer.writeBoolean(isCancelIntensityRamp());
	writer.writeBoolean(isCancelFrequencyRamp());
	writer.writeBoolean(isCancelPulseWidthRamp());
	writer.writeObject(getIntensityValueFrom());
	writer.writeObject(getFrequencyValueFrom());
	writer.writeObject(getPulseWidthValueFrom());
	writer.writeBoolean(getStoredFlag());

	writer.recordCrc();
    }

    private void readObject(ObjectInputStream ois)
	    throws ClassNotFoundException, IOException {
	SerializeReadHelper reader = SerializeReadHelper.getInstance(ois,
		STREAM_TYPE);
	String version = reader.readStringObject();
	// Any string other than the five known versions is rejected before further fields are read.
	if (version.compareTo(VERSION_1) == 0 || version.compareTo(VERSION_2) == 0 || version.compareTo(VERSION_3) == 0 || version.compareTo(VERSION_4A) == 0 || version.compareTo(VERSION_4B) == 0) {
	    // ok
	} else {
	    throw new IOException("Unrecognized version of " + getClass().getName());
	}
	// All versions begin with the value and the three channel flags. setValue clamps the stored
	// double again.
	setValue(reader.readDouble());
	setIntensity(reader.readBoolean());
	setFrequency(reader.readBoolean());
	setPulseWidth(reader.readBoolean());
	// V1 stored nothing more, so it gets full range, cancelled ramps on every channel and NATIVE
	// sources.
	if (version.compareTo(VERSION_1) == 0) {
	    setFullRange(true);
	    setCancelIntensityRamp(true);
	    setCancelFrequencyRamp(true);
	    setCancelPulseWidthRamp(true);
	    setIntensityValueFrom(ValueFrom.NATIVE);
	    setFrequencyValueFrom(ValueFrom.NATIVE);
	    setPulseWidthValueFrom(ValueFrom.NATIVE);
	    storedFlag = true;
	} else if (version.compareTo(VERSION_2) == 0) {
	    setFullRange(reader.readBoolean());
	    setCancelIntensityRamp(true);
	    setCancelFrequencyRamp(true);
	    setCancelPulseWidthRamp(true);
	    setIntensityValueFrom(ValueFrom.NATIVE);
	    setFrequencyValueFrom(ValueFrom.NATIVE);
	    setPulseWidthValueFrom(ValueFrom.NATIVE);
	    storedFlag = true;
	} else if (version.compareTo(VERSION_3) == 0) {
	    setFullRange(reader.readBoolean());
	    boolean cancelRamp = reader.readBoolean();
	    setCancelIntensityRamp(cancelRamp);
	    setCancelFrequencyRamp(cancelRamp);
	    setCancelPulseWidthRamp(cancelRamp);
	    setIntensityValueFrom(ValueFrom.NATIVE);
	    setFrequencyValueFrom(ValueFrom.NATIVE);
	    setPulseWidthValueFrom(ValueFrom.NATIVE);
	    storedFlag = true;
	} else if (version.compareTo(VERSION_4A) == 0) {
	    setFullRange(reader.readBoolean());
	    boolean cancelRamp = reader.readBoolean();
	    setCancelIntensityRamp(cancelRamp);
	    setCancelFrequencyRamp(cancelRamp);
	    setCancelPulseWidthRamp(cancelRamp);
	    setIntensityValueFrom((ValueFrom) reader.readObject());
	    setFrequencyValueFrom((ValueFrom) reader.readObject());
	    setPulseWidthValueFrom((ValueFrom) reader.readObject());
	    setStoredFlag(reader.readBoolean());
	} else { // 4B - good
	    setFullRange(reader.readBoolean());
	    setCancelIntensityRamp(reader.readBoolean());
	    setCancelFrequencyRamp(reader.readBoolean());
	    setCancelPulseWidthRamp(reader.readBoolean());
	    setIntensityValueFrom((ValueFrom) reader.readObject());
	    setFrequencyValueFrom((ValueFrom) reader.readObject());
	    setPulseWidthValueFrom((ValueFrom) reader.readObject());
	    setStoredFlag(reader.readBoolean());
	}

	// The CRC is checked only after every field has been assigned, so a failure throws after this
	// instance has already been partly filled.
	if (!reader.isReadAndCheckCrcOk()) {
	    throw new IOException(getClass().getName() + " data is corrupted");
	}
    }

}
