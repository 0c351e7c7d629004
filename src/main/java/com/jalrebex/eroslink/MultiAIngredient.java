/*
 * Configures a step that ties the multi-adjust control to intensity, pulse width and/or frequency,
 * and turns that setting into one Trigger and one named ParameterSet. genLowLevel maps the start
 * and end percentages, each clamped to 0..100, onto a range that ends at 255. The floor of that
 * range depends on which outputs are enabled and on the full-range flag. The four flags and two
 * percentages are the whole serialized state of this class: writeObject and readObject must keep
 * the same field order. readObject accepts two version tags and supplies the full-range flag
 * itself for the older one.
 */
package com.jalrebex.eroslink;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.DefaultListModel;

public class MultiAIngredient extends AbstractIngredient {
  /**
   * Percent of the adjustable span below 255 where multi-adjust starts; the setter keeps it within
   * 0..100.
   */
  private double startPercent;
  private double endPercent;
  private boolean intensity;
  private boolean pulseWidth;
  private boolean frequency;
  /**
   * When set, it lowers the floor that genLowLevel uses for intensity and pulse width; it is
   * forced true for data read under VERSION_1.
   */
  private boolean fullRange;

  static final long serialVersionUID = 2219200672153964470L;
  /**
   * These tags are written first in the stream; VERSION_1 data lacks the trailing full-range flag,
   * so readObject branches on which tag it finds.
   */
  private static final String VERSION_1 = "V1-20011231";
  private static final String VERSION_2 = "V2-20030226";
  /**
   * The same value is passed to the write helper and the read helper.
   */
  private static final byte STREAM_TYPE = 5;

/**
 * Adds ability to link multi button to output
 */
public static String getIngredientName(){
  return "Multi-A";
}
/**
 * Adds ability to link multi button to output
 */
public static String getDescription(){
  return "<html><body>Attaches intensity, frequency, " +
    "and/or pulse-width to/from the multi-adjust control." +
    "<p>This may and probably will interfere with other modules which affect multi adjust." +
    "<br>Does NOT detach MultiA from any frequency, intensity, or pulse-width that it is already attached to. " +
    "Use a set value, ramp, etc to do that." +
    "<p> It is <strong>strongly</strong> " +
      "recommended that you do not use MultiA for more than one thing at a time in a routine. " +
      "you may and probably will get unexpected results, and these may not be immediately " +
      "apparent. " +
      "(Remember to use a set value or a ramp to get multi-A no longer associated with something" +
    "<p>Normally leave Unscaled unchecked, see Ramp for a description" +
    "</body></html>";
}
/**
 * @param startPercent double, clamped to 0..100
 */
public void setStartPercent(double startPercent) {
// Clamping means -5 becomes 0 and 150 becomes 100, so genLowLevel never maps past 255.
if(startPercent<0) startPercent=0;
if(startPercent>100) startPercent=100;
this.startPercent = startPercent;
}
/**
 * @return double
 */
public double getStartPercent() {
return startPercent;
}
/**
 * @param endPercent double, clamped to 0..100
 */
public void setEndPercent(double endPercent) {
if(endPercent<0) endPercent=0;
if(endPercent>100) endPercent=100;
this.endPercent = endPercent;
}
/**
 * @return double
 */
public double getEndPercent() {
return endPercent;
}
/**
 * @param prefix java.lang.String
 */
public void genLowLevel(String prefix,DefaultListModel triggers,  DefaultListModel parameterSets) {
      Trigger trigger = new Trigger();
      setTriggerCommon(prefix,trigger);
      TriggerParameterSet triggerSet = new TriggerParameterSet();
      ParameterSet parameterSet = new ParameterSet();
      // The floor starts at 8 and each enabled output can only raise it. Intensity raises it to
      // 127, or to 0 under full range, which leaves 8. Pulse width raises it to 70, or to 50 under
      // full range. Frequency leaves it at 8. For example, intensity plus width without full range
      // gives max(8, 127, 70) = 127.
      int minValue = 8; // per model
      if(isIntensity()) minValue = Math.max(minValue, isFullRange() ? 0 : 127);
      if(isPulseWidth())minValue = Math.max(minValue, isFullRange() ? 50 : 70);
      if(isFrequency()) minValue = Math.max(minValue, 8);
      //normalize
      int min=minValue + (int) ((255.0 - minValue) * getStartPercent() / 100);
      int max=minValue + (int) ((255.0 - minValue) * getEndPercent() / 100);
      // When start exceeds end, min is pulled to one below max so the pair stays ordered. For
      // example, with floor 8, start 90 and end 10 give min 230 and max 32, and min then becomes
      // 31. max is raised from 0 to 1 first, so min cannot go negative.
      if(min>max) {
        if(  max==0) {
          max++;
        } 
        min=max-1;
      }
      trigger.setMultiAMin(min);
      trigger.setMultiAMinChange(true);
      trigger.setMultiAMax(max);
      trigger.setMultiAMaxChange(true);
      // The trigger's parameter set refers to this parameter set by the name prefix plus instance
      // name, which is what links the two list entries.
      parameterSet.setName(prefix + getInstanceName());
      triggerSet.setParameterSetChange(true);
      triggerSet.setParameterSetName(parameterSet.getName());
      parameterSet.setValueChange(true);
      if(min<=max) {
        // forward motion
        parameterSet.setValueActionMask((byte) 8);
      } else {
        // forward motion
        parameterSet.setValueActionMask((byte) 8);
      }
      // The same TriggerParameterSet object is attached to each enabled output. With no output
      // enabled, the trigger still carries the multi-adjust bounds.
      if(isIntensity()) trigger.setIntensityMod(triggerSet);
      if(isFrequency()) trigger.setFreqRamp(triggerSet);
      if(isPulseWidth()) trigger.setWidthRamp(triggerSet);
      // Each call appends exactly one trigger and one parameter set.
      triggers.addElement(trigger);
      parameterSets.addElement(parameterSet);
  }
/**
 * @param enabled boolean
 */
public void setIntensity(boolean enabled) {
  intensity=enabled;
}
/**
 * @return boolean
 */
public boolean isIntensity() {
return intensity;
}
/**
 * @param enabled boolean
 */
public void setPulseWidth(boolean enabled) {
  pulseWidth=enabled;
}
/**
 * @return boolean
 */
public boolean isPulseWidth() {
  return pulseWidth;
}
/**
 * @param enabled boolean
 */
public void setFrequency(boolean enabled) {
frequency=enabled;
}
/**
 * @return boolean
 */
public boolean isFrequency() {
return frequency;
}
/**
 * @param enabled boolean
 */
public void setFullRange(boolean enabled) {
  fullRange=enabled;
}
/**
 * @return boolean
 */
public boolean isFullRange() {
  return fullRange;
}
private void writeObject(ObjectOutputStream out)
          throws IOException
{
    SerializeWriteHelper helper=SerializeWriteHelper.getInstance(
          out, STREAM_TYPE);
    // readObject consumes the fields in this order. Keeping the full-range flag last is what lets
    // VERSION_1 data, which stops before it, still be read.
    helper.writeStringObject(VERSION_2);
    helper.writeDouble(getStartPercent());
    helper.writeDouble(getEndPercent());
    helper.writeBoolean(isIntensity());
    helper.writeBoolean(isFrequency());
    helper.writeBoolean(isPulseWidth());
    helper.writeBoolean(isFullRange());
    // The CRC is recorded after every field; readObject verifies it only after reading the same
    // fields.
    helper.recordCrc();
}
private void readObject(ObjectInputStream in)
          throws ClassNotFoundException, IOException
{
    SerializeReadHelper helper=SerializeReadHelper.getInstance(
          in, STREAM_TYPE);
    String version=helper.readStringObject();
    // Any tag other than the two known ones fails the whole read before any field is set.
    if(
       version.compareTo(VERSION_1)!=0
       && version.compareTo(VERSION_2)!=0
       ){
        throw new IOException("Unrecognized version of "
                              +getClass().getName());
    }
    // Going through the setters reapplies the 0..100 clamp to values read from the stream.
    setStartPercent(helper.readDouble());
    setEndPercent(helper.readDouble());
    setIntensity(helper.readBoolean());
    setFrequency(helper.readBoolean());
    setPulseWidth(helper.readBoolean());
    if (version.compareTo(VERSION_1)==0) {
      setFullRange(true); //legacy, V1 data carries no full-range flag
    } else {
      setFullRange(helper.readBoolean());
    }
    // The CRC check runs after all fields are populated, so a mismatch throws and discards the
    // filled-in object.
    if(!helper.isReadAndCheckCrcOk()){
    	throw new IOException(getClass().getName()+" data is corrupted");
    }
}
}
