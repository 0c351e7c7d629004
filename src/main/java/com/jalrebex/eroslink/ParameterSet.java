/*
 * Serializable bundle of a name, five Value settings, two change flags, and byte masks that pack
 * value, rate and timer choices into separate bit ranges. It is filled from a StimBlockPanel's
 * getters or from individual setters, and read back through plain getters. Custom writeObject and
 * readObject methods tag the data with a version string and guard it with a checksum kept by the
 * serialize helper classes. Reading accepts the older layout without a name as well as the current
 * one.
 */
package com.jalrebex.eroslink;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ParameterSet implements Serializable
{
    /**
     * Timer unit choices occupy bits 0 and 1, and TIMER_ALLBITS_MASK selects exactly that field.
     */
    public static final byte TIMER_OFF_MASK =  0x00;
    public static final byte TIMER_4MS_MASK =  0x01;
    public static final byte TIMER_32MS_MASK = 0x02;
    public static final byte TIMER_1SEC_MASK = 0x03;
    public static final byte TIMER_ALLBITS_MASK = 0x03;

    /**
     * Value choices occupy bits 2 and 3, with bit 4 as a separate invert flag. VALUE_ALLBITS_MASK
     * 0x1C covers all three bits, so other-channel inverted is 0x0C | 0x10 = 0x1C.
     */
    public static final byte VALUE_NATIVE_MASK =    0x00;
    public static final byte VALUE_ADVSETT_MASK =   0x04;
    public static final byte VALUE_MULTIA_MASK =    0x08;
    public static final byte VALUE_OTHERCHAN_MASK = 0x0C;
    public static final byte VALUE_INVERT_MASK =    0x10;
    public static final byte VALUE_ALLBITS_MASK =   0x1C;
    
    /**
     * The rate bits sit three places above the value bits: choices in bits 5 and 6, invert in bit
     * 7. The byte casts are needed because 0x80 and 0xE0 exceed Byte.MAX_VALUE, so both are
     * negative as bytes.
     */
    public static final byte RATE_NATIVE_MASK =    0x00;
    public static final byte RATE_ADVSETT_MASK =   0x20;
    public static final byte RATE_MULTIA_MASK =    0x40;
    public static final byte RATE_OTHERCHAN_MASK = 0x60;
    public static final byte RATE_INVERT_MASK =    (byte)0x80;
    public static final byte RATE_ALLBITS_MASK =   (byte)0xE0;

    private String name;
    private Value initialValue;
    private Value minValue;
    private Value maxValue;
    private Value incDecValue;
    private boolean valueChange = false;
    private boolean rateChange = false;
    /**
     * Both start at zero, which is the same bit pattern as VALUE_NATIVE_MASK and RATE_NATIVE_MASK.
     */
    private byte valueActionMask = 0;
    private byte rateActionMask = 0;
    private Value timerTime;
    private byte timerUnitMask = 0;
    private boolean timerChangeUnit = false;

    /**
     * Changing this UID makes streams written under the old value fail to deserialize with
     * InvalidClassException.
     */
    static final long serialVersionUID = 5620852614744686743L;
    private static final String SERIAL_VERSION = "V1-20010528";
    /** Tag of the layout that also stores the name; SERIAL_VERSION data is still read. */
    private static final String SERIAL_VERSION_2 = "V2-20010528";
    /** Version passed to the SerializeXxxxHelper classes */
    private static final byte SERIAL_HELPER_VERSION = 5;
    
    public ParameterSet() {
        name = "Change Me";
        
        initialValue = new Value();
        minValue = new Value();
        maxValue = new Value();
        // Unlike the int setters, which mark their new Value as changed, the default step value
        // has its change flag set false.
        incDecValue = new Value(0);
        incDecValue.setChange(false);
        timerTime = new Value();
    }
    
    /**
     * Field initializers run first, and set then overwrites every field from the panel.
     */
    public ParameterSet(StimBlockPanel sbp)
    {
        set(sbp);
    }
    
    public void set(StimBlockPanel sbp)
    {
        // Every field, including the name, is replaced from the matching panel getter, so nothing
        // set before the call survives.
        name = sbp.getParameterSetName();
        initialValue = sbp.getInitialValue();
        minValue = sbp.getMinValue();
        maxValue = sbp.getMaxValue();
        incDecValue = sbp.getIncDecValue();
        valueChange = sbp.isValueChange();
        valueActionMask = sbp.getValueActionMask();
        rateChange = sbp.isRateChange();
        rateActionMask = sbp.getRateActionMask();
        timerTime = sbp.getTimerTime();
        timerChangeUnit = sbp.isTimerChangeUnit();
        timerUnitMask = sbp.getTimerUnitMask();
    }
    
    public String toString()
    {
        // Returns the name, which is null after reading data in the older layout.
        return getName();
    }
    
    public String getName()
    {
        return name;
    }
    
    public Value getInitialValue()
    {
        return initialValue;
    }
    
    public Value getMinValue()
    {
        return minValue;
    }
    public Value getMaxValue()
    {
        return maxValue;
    }
    public Value getIncDecValue()
    {
        return incDecValue;
    }
    public boolean isValueChange()
    {
        return valueChange;
    }
    public boolean isRateChange()
    {
        return rateChange;
    }
    public byte getValueActionMask()
    {
        return valueActionMask;
    }
    public byte getRateActionMask()
    {
        return rateActionMask;
    }
    public Value getTimerTime()
    {
        return timerTime;
    }
    public byte getTimerUnitMask()
    {
        return timerUnitMask;
    }
    public boolean isTimerChangeUnit()
    {
        return timerChangeUnit;
    }
    /**
     * The field order here must match readObject exactly.
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        SerializeWriteHelper swh = SerializeWriteHelper.getInstance(out, SERIAL_HELPER_VERSION);
        // Always the newer tag, because the name follows it.
        swh.writeStringObject(SERIAL_VERSION_2);
        swh.writeStringObject(getName());
        swh.writeObject(getInitialValue());
        swh.writeObject(getMinValue());
        swh.writeObject(getMaxValue());
        swh.writeObject(getIncDecValue());
        swh.writeBoolean(isValueChange());
        swh.writeBoolean(isRateChange());
        swh.writeByte(getValueActionMask());
        swh.writeByte(getRateActionMask());
        swh.writeObject(getTimerTime());
        swh.writeByte(getTimerUnitMask());
        swh.writeBoolean(isTimerChangeUnit());
        // Appends the checksum that readObject verifies after reading all the fields.
        swh.recordCrc();
    }
    /**
     * The version string must equal SERIAL_VERSION or SERIAL_VERSION_2 exactly, otherwise the data
     * is rejected; only SERIAL_VERSION_2 carries the name. A failed CRC check after all fields are
     * read also throws.
     */
    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException
    {
        SerializeReadHelper srh = SerializeReadHelper.getInstance(
            in, SERIAL_HELPER_VERSION);
        String serialVersion = srh.readStringObject();
        if (serialVersion.compareTo(SERIAL_VERSION_2) == 0) {
            setName(srh.readStringObject());
        } else if (serialVersion.compareTo(SERIAL_VERSION) != 0) {
            throw new IOException("Unrecognized version of " + getClass().getName());
        }
        // Each cast throws ClassCastException if the stream holds another type at that position.
        setInitialValue((Value)srh.readObject());
        setMinValue((Value)srh.readObject());
        setMaxValue((Value)srh.readObject());
        setIncDecValue((Value)srh.readObject());
        setValueChange(srh.readBoolean());
        setRateChange(srh.readBoolean());
        setValueActionMask(srh.readByte());
        setRateActionMask(srh.readByte());
        setTimerTime((Value)srh.readObject());
        setTimerUnitMask(srh.readByte());
        setTimerChangeUnit(srh.readBoolean());
        if (!srh.isReadAndCheckCrcOk()) {
            throw new IOException(getClass().getName() + " data is corrupted");
        }
    }
    
    public void setIncDecValue(Value incDecValue)
    {
        this.incDecValue = incDecValue;
    }
    /**
     * The int overloads wrap the number in a new Value marked as changed, while the Value
     * overloads store the given object as it is.
     */
    public void setIncDecValue(int incDecValue)
    {
        this.incDecValue = new Value(incDecValue);
        this.incDecValue.setChange(true);
    }
    public void setInitialValue(Value initialValue)
    {
        this.initialValue = initialValue;
    }
    public void setInitialValue(int initialValue)
    {
        this.initialValue = new Value(initialValue);
        this.initialValue.setChange(true);
    }
    public void setMaxValue(Value maxValue)
    {
        this.maxValue = maxValue;
    }
    public void setMaxValue(int maxValue)
    {
        this.maxValue = new Value(maxValue);
        this.maxValue.setChange(true);
    }
    public void setMinValue(Value minValue)
    {
        this.minValue = minValue;
    }
    public void setMinValue(int minValue)
    {
        this.minValue = new Value(minValue);
        this.minValue.setChange(true);
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public void setRateActionMask(byte rateActionMask)
    {
        this.rateActionMask = rateActionMask;
    }
    public void setRateChange(boolean rateChange)
    {
        this.rateChange = rateChange;
    }
    public void setTimerChangeUnit(boolean timerChangeUnit)
    {
        this.timerChangeUnit = timerChangeUnit;
    }
    public void setTimerTime(Value timerTime)
    {
        this.timerTime = timerTime;
    }
    public void setTimerTime(int timerTime)
    {
        this.timerTime = new Value(timerTime);
        this.timerTime.setChange(true);
    }
    public void setTimerUnitMask(byte timerUnitMask)
    {
        this.timerUnitMask = timerUnitMask;
    }
    public void setValueActionMask(byte valueActionMask)
    {
        this.valueActionMask = valueActionMask;
    }
    public void setValueChange(boolean valueChange)
    {
        this.valueChange = valueChange;
    }
}
