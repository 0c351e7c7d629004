package com.jalrebex.eroslink;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.DefaultListModel;

/**
 * Turns the output on for a specified time, then off for a specified
 * time.  Alternates between the two.
 */
class GateIngredient extends AbstractIngredient {
  private double onTimeSeconds;
  private double offTimeSeconds;

  static final long serialVersionUID = 2870378091326621964L;
  /**
   * The version string is written into the stream and compared exactly on read. Changing it makes
   * previously saved data unreadable.
   */
  private static final String VERSION = "V1-20020723";
  private static final byte STREAM_FORMAT = (byte) 5;

  public GateIngredient() {
    onTimeSeconds = 0;
    offTimeSeconds = 0;

  }

  public static String getIngredientName() {
    return ("Gate");
  }
  public static String getDescription() {
    return ("<html><body>Leaves the output on for a specified amount of time, then turns it off for a " +
            "specified amount of time, then repeats. Set the off time to 0 to disable gating," +
            " otherwise both values should be:" +
            "<br>between .004 and 1.02 seconds" + // max time = 1.02 seconds
            "<br>between .032 and 8.16 seconds" + // max time = 8.16 seconds
            "<br>between 1.024 and 261 seconds" + // max time = 261 seconds
            "<br>Or the higher (or both) values will be truncated.</body></html>");
  }

  public void setOnTimeSeconds(double onTimeSeconds) {
    // Negative input is clamped to 0. Because 0 has the special meaning of holding the output off,
    // a negative value acts the same way.
    if (onTimeSeconds < 0) {
      this.onTimeSeconds = 0;
    }
    else {
      this.onTimeSeconds = onTimeSeconds;
    }
  }

  public double getOnTimeSeconds() {
    return (onTimeSeconds);
  }

  public void setOffTimeSeconds(double offTimeSeconds) {
    // Clamped as for on time. 0 here disables gating.
    if (offTimeSeconds < 0) {
      this.offTimeSeconds = 0;
    }
    else {
      this.offTimeSeconds = offTimeSeconds;
    }
  }

  public double getOffTimeSeconds() {
    return (offTimeSeconds);
  }

  /**
   * Generates the low level trigger to do the gate function.
   */
  public void genLowLevel(String umbilicalDotDotInstanceName,
                          DefaultListModel triggers, DefaultListModel parameterSets) {
    Trigger trigger = new Trigger();
    setTriggerCommon(umbilicalDotDotInstanceName, trigger);

    //off time of 0 means don't turn gate off at all
    if (offTimeSeconds == 0) {
      // An off time of exactly 0 means the gate never turns off. A negative value was already
      // clamped to 0 by the setter.
      trigger.setGateOnAlways(true);
    }
    else {
      trigger.setGateOnAlways(false);
    }
    //on time of 0 means keep the gate off
    if (onTimeSeconds == 0) {
      trigger.setGateOffAlways(true);
    }
    else {
      trigger.setGateOffAlways(false);
    }
    // Both gate times and the unit are marked as changed, with an action mask of 0, so this
    // trigger overwrites all gate settings.
    trigger.setGateOnFromChange(true);
    trigger.setGateOnFromActionMask((byte) 0);
    trigger.setGateOffFromChange(true);
    trigger.setGateOffFromActionMask((byte) 0);
    trigger.setGateUnitChange(true);

    //unit masks: 1 = 4 ms units, 2 = 32 ms units, 3 = 1.024 s units
    int onTimeUnitMask = 1;
    // Units start at 4 ms (250 per second). Over 255 they drop to 32 ms units (divide by 8), then
    // to 1.024 s units (divide by a further 32). For example, 2.0 s gives 500, then 62.5 in 32 ms
    // units.
    double onTimeUnits = getOnTimeSeconds() * 250;

    if (onTimeUnits > 255) {
      onTimeUnitMask = 2;
      onTimeUnits = onTimeUnits / 8.0;
    }
    // This check must come after the /8 step. Only values still above 255 in 32 ms units, which is
    // over 8.16 s, move to the coarsest unit.
    if (onTimeUnits > 255) {
      onTimeUnitMask = 3;
      onTimeUnits = onTimeUnits / 32.0;
    }

    int offTimeUnitMask = 1;
    double offTimeUnits = getOffTimeSeconds() * 250;
    if (offTimeUnits > 255) {
      offTimeUnitMask = 2;
      offTimeUnits = offTimeUnits / 8.0;
    }
    if (offTimeUnits > 255) {
      offTimeUnitMask = 3;
      offTimeUnits = offTimeUnits / 32.0;
    }

    //At this point, onTime (in onTimeUnits) and offTime (in offTimeUnits)
    //may each be in a different unit mask; bring both to the larger one

    if ( (onTimeUnitMask == 3) &&
         (offTimeUnitMask != 3)) {
      //convert everything to dec pt
      if ( (offTimeUnits != 0)) {
        if (offTimeUnitMask == 2) {
          //scale to dec point

          offTimeUnits = (int) ( (offTimeUnits / 32.0) + .5);
          if (offTimeUnits < 1) {
            offTimeUnits = 1;
          }
        }
        else {
          //off time must have been in mils
          //scale to dec point
          offTimeUnits = 1;
        }
      }
    }
    else if ( (offTimeUnitMask == 3) &&
              (onTimeUnitMask != 3)) {
      //convert everything to dec pt
      if ( (offTimeUnits != 0)) {
        if (onTimeUnitMask == 2) {
          //scale to dec point

          onTimeUnits = (int) ( (onTimeUnits / 32.0) + .5);
          if (onTimeUnits < 1) {
            onTimeUnits = 1;
          }
        }
        else {
          //on time must have been in mils
          //scale to dec point
          onTimeUnits = 1;
        }
      }
      // Here the on-time mask drives gateUnitMask, so it is raised to match off-time.
      onTimeUnitMask = 3;
    }
    else if ( (onTimeUnitMask == 2) &&
              (offTimeUnitMask != 2)) {
      //convert everything to cent
      if ( (offTimeUnits != 0)) {
        //scale to cent
        offTimeUnits = (int) ( (offTimeUnits / 8.0) + .5);
        if (offTimeUnits < 1) {
          offTimeUnits = 1;
        }
      }
    }
    else if ( (offTimeUnitMask == 2) &&
              (onTimeUnitMask != 2)) {
      //convert everything to cent
      if ( (onTimeUnits != 0)) {
        //scale to cent
        onTimeUnits = (int) ( (onTimeUnits / 8.0) + .5);
        if (onTimeUnits < 1) {
          onTimeUnits = 1;
        }
      }
      // This raises the on-time mask so gateUnitMask below reflects the common unit.
      onTimeUnitMask = 2;
    }

    // After the alignment above, on-time's mask is the unit both times are expressed in.
    int gateUnitMask = onTimeUnitMask;

    trigger.setGateUnitMask( (byte) gateUnitMask);

    // The device field takes 1..255 units. A zero time still sends 1, and the "always" flags set
    // above carry the zero meaning. Values over 255 are truncated, as the description warns.
    if (onTimeUnits < 1) {
      trigger.setGateOnTime(1);
    }
    else if (onTimeUnits > 255) {
      trigger.setGateOnTime(255);
    }
    else {
      trigger.setGateOnTime( (int) onTimeUnits);
    }

    if (offTimeUnits < 1) {
      trigger.setGateOffTime(1);
    }
    else if (offTimeUnits > 255) {
      trigger.setGateOffTime(255);
    }
    else {
      trigger.setGateOffTime( (int) offTimeUnits);
    }

    // Only triggers receives the trigger. parameterSets is not touched.
    triggers.addElement(trigger);
  }

  //serialization handlers
  private void writeObject(ObjectOutputStream out)
      throws IOException {
    SerializeWriteHelper serializeWriteHelper = SerializeWriteHelper.getInstance(out, STREAM_FORMAT);
    serializeWriteHelper.writeStringObject(VERSION);
    serializeWriteHelper.writeDouble(getOnTimeSeconds());
    serializeWriteHelper.writeDouble(getOffTimeSeconds());
    serializeWriteHelper.recordCrc();
  }

  private void readObject(ObjectInputStream in)
      throws ClassNotFoundException, IOException {
    SerializeReadHelper serializeReadHelper = SerializeReadHelper.getInstance(in, STREAM_FORMAT);
    // Fields must be read in the same order writeObject wrote them: version, on time, off time,
    // then CRC. Any other version string is rejected.
    if (serializeReadHelper.readStringObject().compareTo(VERSION) != 0) {
      throw (new IOException("Unrecognized version of " + this.getClass().getName()));
    }
    // Going through the setters re-applies the non-negative clamp to stored values.
    setOnTimeSeconds(serializeReadHelper.readDouble());
    setOffTimeSeconds(serializeReadHelper.readDouble());
    if (!serializeReadHelper.isReadAndCheckCrcOk()) {
      throw (new IOException(this.getClass().getName() + " data is corrupted"));
    }
  }

}
