/*
 * Holds a timer step, a delay in seconds plus the name of what follows, and turns it into one
 * low-level Trigger whose time limit encodes the delay as a unit mask and a count from 1 to 255.
 * Custom writeObject/readObject store a version tag, both fields and a CRC through the serialize
 * helpers, and reject another version or a failed CRC check.
 */
package com.jalrebex.eroslink;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.DefaultListModel;

class TimeGotoIngredient
    extends AbstractIngredient {
  private double timeSeconds;
  private String andThen;
  static final long serialVersionUID = 688125513414001038L;
  private static final String VERSION = "V1-20011108";
  private static final byte HELPER_FORMAT = 5;

  public static String getIngredientName() {
    return "Timer";
  }

  public TimeGotoIngredient() {
  }

  public static String getDescription() {
    return "<html><body>" + "Waits a specified amount of time, then " +
        "executes another module" + "</body></html>";
  }

  public void setTimeSeconds(double timeSeconds) {
    // Negative delays are clamped to zero, e.g. -2 becomes 0.
    if (timeSeconds < 0) {
      this.timeSeconds = 0;
    }
    else {
      this.timeSeconds = timeSeconds;
    }
  }

  public double getTimeSeconds() {
    return timeSeconds;
  }

  public void setAndThen(String andThen) {
    this.andThen = andThen;
  }

  public String getAndThen() {
    return andThen;
  }

  /**
   * Emits a single Trigger into triggers that affects channel B only. andThen must not be null, or
   * the comparison below throws.
   */
  public void genLowLevel(String moduleName, DefaultListModel triggers,
                          DefaultListModel parameterSets) {
    Trigger trigger = new Trigger();
    setTriggerCommon(moduleName, trigger);
    trigger.setAffectChannelA(false);
    trigger.setAffectChannelB(true);
    trigger.setTimeLimitExecuteTriggerChange(true);
    // When andThen maps to EXECUTE, the time limit names moduleName + andThen; any other action
    // names moduleName + this ingredient's instance name.
    if (AbstractIngredient.triggerAction(getAndThen()) != TriggerAction.EXECUTE) {
      trigger.setTimeLimitExecuteTriggerName(moduleName +
                                                getInstanceName());
    }
    else {
      trigger.setTimeLimitExecuteTriggerName(moduleName + getAndThen());
    }
    trigger.setTimeLimitUnitChange(true);
    // The comparison ignores case; "<NOTHING ELSE>" sets mask 0 and leaves the time unset.
    if (getAndThen().compareToIgnoreCase("<NOTHING ELSE>") ==
        0) {
      trigger.setTimeLimitUnitMask((byte) 0);
    }
    else {
      // time in 4 ms ticks, scaled down by coarser units while it exceeds a byte
      trigger.setTimeLimitUnitMask((byte) 1);
      // Example: 30 s gives 7500, above 255, so mask 2 and 937.5; still above, so mask 3 and about
      // 29.3, truncated to 29. A delay of 0.5 s stays at mask 1 with 125.
      double timeUnits = getTimeSeconds() * 250;
      if (timeUnits > 255) {
        trigger.setTimeLimitUnitMask((byte) 2);
        timeUnits /= 8;
      }
      if (timeUnits > 255) {
        trigger.setTimeLimitUnitMask((byte) 3);
        timeUnits /= 32;
      }
      // A value below 1 becomes 1, e.g. for 0 s; a value still above 255 after both scalings
      // (delays over about 261 s) becomes 255.
      if (timeUnits < 1) {
        trigger.setTimeLimitTime(1);
      }
      else if (timeUnits > 255) {
        trigger.setTimeLimitTime(255);
      }
      else {
        trigger.setTimeLimitTime((int) timeUnits);
      }
    }
    triggers.addElement(trigger);
  }

  /**
   * Field order here must match readObject exactly, and recordCrc comes after the last field.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    SerializeWriteHelper sWriter = SerializeWriteHelper.getInstance(out,
        HELPER_FORMAT);
    sWriter.writeStringObject(VERSION);
    sWriter.writeDouble(getTimeSeconds());
    sWriter.writeStringObject(getAndThen());
    sWriter.recordCrc();
  }

  private void readObject(ObjectInputStream in)
      throws ClassNotFoundException, IOException {
    SerializeReadHelper sReader = SerializeReadHelper.getInstance(in,
        HELPER_FORMAT);
    String version = sReader.readStringObject();
    // Only an exact match is accepted; any other version tag is rejected before the fields are
    // read.
    if (version.compareTo(VERSION) != 0) {
      throw new IOException("Unrecognized version of " + getClass().getName());
    }
    // Going through the setter applies the negative clamp to stored data as well.
    setTimeSeconds(sReader.readDouble());
    setAndThen(sReader.readStringObject());
    if (!sReader.isReadAndCheckCrcOk()) {
      throw new IOException(getClass().getName() + " data is corrupted");
    }
  }
}
