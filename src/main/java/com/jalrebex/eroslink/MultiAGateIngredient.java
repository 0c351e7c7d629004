package com.jalrebex.eroslink;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.DefaultListModel;

/**
 * Ingredient that makes one trigger putting gate on/off time under multi-adjust, between the min
 * and max times.
 */
public class MultiAGateIngredient extends AbstractIngredient {

  // approximate times, converted to gate units when the trigger is generated
  private double minTimeSeconds;
  private double maxTimeSeconds;
  private boolean onTime;
  private boolean offTime;

  public static String getIngredientName() {
    return "Multi-A Gate";
  }

  public static String getDescription() {
    return "<html><body>Attaches/detaches gate on and/or gate off to the multi-adjust control.<br>"
        + "This may and probably will interfere with other modules which affect multi adjust.<br>"
        + "Set the min time to 0 to force the gate to always be on/off when multi-adjust is in the "
        + "minimum position (depending on whether on time is selected), "
        + "otherwise both values should be:<br>"
        + "between .004 and 1.02 seconds,<br>"
        + "between .032 and 8.16 seconds, or<br>"
        + "between 1.024 and 261 seconds<br>"
        + "Or the higher (or both) values will be truncated.</body></html></body></html>";
  }

  public void setMinTimeSeconds(double minTimeSeconds) {
    // Both times are clamped to 0..100 seconds; the description quotes longer spans the clamp
    // never reaches.
    if (minTimeSeconds < 0) {
      this.minTimeSeconds = 0;
    } else if (minTimeSeconds > 100) {
      this.minTimeSeconds = 100;
    } else {
      // no need to do anything, stuff's within the bounds
      this.minTimeSeconds = minTimeSeconds;
    }
  }

  public double getMinTimeSeconds() {
    return minTimeSeconds;
  }

  public void setMaxTimeSeconds(double maxTimeSeconds) {
    if (maxTimeSeconds < 0) {
      this.maxTimeSeconds = 0;
    } else if (maxTimeSeconds > 100) {
      this.maxTimeSeconds = 100;
    } else {
      // no need to do anything, stuff's within the bounds
      this.maxTimeSeconds = maxTimeSeconds;
    }
  }

  public double getMaxTimeSeconds() {
    return maxTimeSeconds;
  }

  public void genLowLevel(String name, DefaultListModel triggers,
      DefaultListModel parameterSets) {
    int gateUnit = 1;
    int maxUnit = 1;
    int minValue, maxValue;
    Trigger newTrigger = new Trigger();

    setTriggerCommon(name, newTrigger);

    // convert seconds to ticks, moving to a coarser gate unit while the
    // value does not fit in a byte
    minValue = (int) (getMinTimeSeconds() * 250);
    if (minValue > 255) {
      gateUnit = 2;
      minValue = (int) (minValue / 8.0);
    }
    if (minValue > 255) {
      gateUnit = 3;
      minValue = (int) (minValue / 32.0);
    }
    maxValue = (int) (getMaxTimeSeconds() * 250);
    if (maxValue > 255) {
      maxUnit = 2;
      maxValue = (int) (maxValue / 8.0);
    }
    if (maxValue > 255) {
      maxUnit = 3;
      maxValue = (int) (maxValue / 32.0);
    }
    // a zero minimum is zero in any unit, so the gate takes the maximum's unit
    if (minValue == 0) {
      gateUnit = maxUnit;
    }
    // both values share one gate unit, so convert the one in the finer unit
    // to the coarser one without letting it drop to zero
    if ((minValue != 0) && (gateUnit == 3) && (maxUnit != 3)) {
      if (maxUnit == 2) {
        // Unit 2 to unit 3 divides by 32 with rounding, floored at 1 so a nonzero time stays
        // nonzero.
        maxValue = (int) (maxValue / 32.0 + .5);
        if (maxValue < 1) {
          maxValue = 1;
        }
      } else {
        // must be 1
        maxValue = 1;
      }
      gateUnit = 3;
    } else if ((minValue != 0) && (maxValue != 0) && (maxUnit == 3)
        && (gateUnit != 3)) {
      if (gateUnit == 2) {
        minValue = (int) (minValue / 32.0 + .5);
        if (minValue < 1) {
          minValue = 1;
        }
      } else {
        // must be 1
        minValue = 1;
      }
      gateUnit = 3;
    } else if ((minValue != 0) && (gateUnit == 2) && (maxUnit != 2)) {
      // approximate dividing by 8 so these two will have the same ratios
      maxValue = (int) (maxValue / 8.0 + .5);
      if (maxValue < 1) {
        maxValue = 1;
      }
      gateUnit = 2;
    } else if ((minValue != 0) && (maxValue != 0) && (maxUnit == 2)
        && (gateUnit != 2)) {
      // approximate dividing by 8 so these two will have the same ratios
      minValue = (int) (minValue / 8.0 + .5);
      if (minValue < 1) {
        minValue = 1;
      }
      gateUnit = 2;
    }
    // keep the minimum below the maximum
    if (minValue > maxValue) {
      if (maxValue == 0) {
        maxValue++;
      }
      minValue = maxValue - 1;
    }
    newTrigger.setGateUnitChange(true);
    newTrigger.setGateUnitMask((byte) gateUnit);
    newTrigger.setMultiAMin(minValue);
    newTrigger.setMultiAMinChange(true);
    newTrigger.setMultiAMax(maxValue);
    newTrigger.setMultiAMaxChange(true);
    newTrigger.setGateOnFromChange(true);
    if (isOnTime()) {
      // 64 and 8 select multi-adjust as the source for gate on and gate off time; 0 clears it.
      newTrigger.setGateOnFromActionMask((byte) 64);
    } else {
      newTrigger.setGateOnFromActionMask((byte) 0);
    }
    newTrigger.setGateOffFromChange(true);
    if (isOffTime()) {
      newTrigger.setGateOffFromActionMask((byte) 8);
    } else {
      newTrigger.setGateOffFromActionMask((byte) 0);
    }
    triggers.addElement(newTrigger);
  }

  public void setOnTime(boolean onTime) {
    this.onTime = onTime;
  }

  public boolean isOnTime() {
    return onTime;
  }

  public void setOffTime(boolean offTime) {
    this.offTime = offTime;
  }

  public boolean isOffTime() {
    return offTime;
  }

  // vvvvvvvvvvvvvvv SERIALIZABLE BOILERPLATE vvvvvvvvvvvvvvvvvvvvvvvv

  static final long serialVersionUID = -3700575946672841826L;
  private static final String VERSION = "V1-20020723";
  private static final byte FORMAT_VERSION = 5;

  private void writeObject(ObjectOutputStream out) throws IOException {
    SerializeWriteHelper writeHelper;

    writeHelper = SerializeWriteHelper.getInstance(out, FORMAT_VERSION);
    writeHelper.writeStringObject(VERSION);
    writeHelper.writeDouble(getMinTimeSeconds());
    writeHelper.writeDouble(getMaxTimeSeconds());
    writeHelper.writeBoolean(isOnTime());
    writeHelper.writeBoolean(isOffTime());
    writeHelper.recordCrc();
  }

  private void readObject(ObjectInputStream in) throws ClassNotFoundException,
      IOException {
    SerializeReadHelper readHelper;
    String readVersion;

    readHelper = SerializeReadHelper.getInstance(in, FORMAT_VERSION);
    // Check versions
    readVersion = readHelper.readStringObject();
    // Only the exact VERSION string is accepted.
    if (readVersion.compareTo(VERSION) != 0) {
      throw new IOException("Unrecognized version of "
          + this.getClass().getName());
    }
    // Setters reapply the 0..100 clamp to loaded values.
    setMinTimeSeconds(readHelper.readDouble());
    setMaxTimeSeconds(readHelper.readDouble());
    setOnTime(readHelper.readBoolean());
    setOffTime(readHelper.readBoolean());
    // Fields are already set when the checksum is checked; a failure still throws.
    if (!readHelper.isReadAndCheckCrcOk()) {
      throw new IOException(this.getClass().getName() + " data is corrupted");
    }
  }
}
