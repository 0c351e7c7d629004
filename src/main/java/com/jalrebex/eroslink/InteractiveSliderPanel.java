package com.jalrebex.eroslink;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Slider that maps a position in [minimum, maximum] to a reported value, optionally shifted by a
 * wrapping offset, and shows it as a percentage of highPercent.
 */
public class InteractiveSliderPanel extends JPanel {
  public interface Update {
    public void updateByUser();

    public void poll();
  }

  private GridBagLayout layout = new GridBagLayout();
  private JSlider slider = new JSlider();
  private JTextField valueField = new JTextField();
  private int minimum = 0;
  private int maximum = 255;
  private int offset = 0;
  private boolean inverted = false;
  private boolean rounding = false;
  private boolean truncating = false;
  private int highPercent = 100;

  private transient Vector listeners;

  static final long serialVersionUID = 3638448407367549250L;
  private static final String VERSION = "V1-20020523";
  private static final byte FORMAT_VERSION = 5;

  public InteractiveSliderPanel() {
    initialize();
  }

  /**
   * Set up a slider widget for this Eros Ingredient
   * 
   * @param min
   *          the value to report when the slider is smallest
   * @param max
   *          the value to report when the slider is largest
   * @param offset
   *          the amount to offset the report value by, use 0 for no offset.
   *          Values pushed past the range wrap around to the other end.
   * @param inverted
   *          when true, max values actually mean a low level
   */
  public InteractiveSliderPanel(int min, int max, int offset, boolean inverted) {
    minimum = min;
    maximum = max;
    this.offset = offset;
    this.inverted = inverted;
    initialize();
    slider.setInverted(inverted);
    slider.setMinimum(min);
    slider.setMaximum(max);
  }

  private void initialize() {
    try {
      jbInit();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  void jbInit() throws Exception {
    this.setLayout(layout);
    slider.setMaximum(255);
    slider.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        onSliderChanged(e);
      }
    });
    valueField.setMinimumSize(new Dimension(40, 27));
    valueField.setPreferredSize(new Dimension(40, 27));
    valueField.setEditable(false);
    add(slider, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    add(valueField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
  }

  public void setValue(int value) {
    int newValue = value;

    if (newValue < minimum) {
      newValue = minimum;
    } else if (newValue > maximum) {
      newValue = maximum;
    }
    // The offset is removed before storing, so getValue adds it back. Example with 0..255 and
    // offset 10: setValue(5) gives 5-10=-5, wrapped by 256 to slider position 251.
    if (offset != 0) {
      newValue -= offset;
      if (newValue > maximum) {
        // A single wrap suffices only while the offset is smaller than the range width, maximum -
        // minimum + 1.
        newValue -= maximum - minimum + 1;
      } else if (newValue < minimum) {
        newValue += maximum - minimum + 1;
      }
    }
    slider.setValue(newValue);
    // Text is updated here as well because setting the same slider value raises no change event.
    updateText(newValue);
  }

  public int getValue() {
    int newValue = slider.getValue();

    // Inverse of setValue; slider position 251 with offset 10 gives 261, wrapped to 5.
    if (offset != 0) {
      newValue += offset;
      if (newValue > maximum) {
        newValue -= maximum - minimum + 1;
      } else if (newValue < minimum) {
        newValue += maximum - minimum + 1;
      }
    }
    return newValue;
  }

  public void setRounding(boolean rounding) {
    this.rounding = rounding;
    // Rounding and truncating exclude each other; enabling one clears the other.
    if (rounding) {
      truncating = false;
    }
    // update so users don't have to care about calling it themselves
    setValue(getValue());
  }

  public boolean isRounding() {
    return rounding;
  }

  public void setTruncating(boolean truncating) {
    this.truncating = truncating;
    if (truncating) {
      rounding = false;
    }
    // update so users don't have to care about calling it themselves
    setValue(getValue());
  }

  public boolean isTruncating() {
    return truncating;
  }

  /**
   * The percentage to show when the slider's at the "top" of its range. The
   * displayed value is a proportional fraction multiplied by this percent.
   * 
   * @param highPercent
   *          the percentage to show at the top of the range [1-100]
   */
  public void setHighPercent(int highPercent) {
    // Values outside 1..100 are ignored and keep the previous percent.
    if ((highPercent > 0) && (highPercent <= 100)) {
      this.highPercent = highPercent;
      setValue(getValue()); // needed to recalc text
    }
  }

  public int getHighPercent() {
    return this.highPercent;
  }

  private void updateText(int value) {
    double percent;
    String s;

    if (inverted) {
      // handle inverted case: the top of the range shows 0
      percent = (double) (maximum - value)
          / (maximum - minimum) * getHighPercent();
    } else {
      percent = (double) (value - minimum) / (maximum - minimum)
          * getHighPercent();
    }

    // Clamping keeps the ends exact, so 255 of 255 shows "99" with highPercent 99 rather than a
    // fraction.
    if (percent <= 0) {
      s = "0";
    } else if (percent >= getHighPercent()) {
      s = getHighPercent() + "";
    } else {
      if (isRounding()) {
        s = Integer.toString((int) (percent + 0.5));
      } else if (isTruncating()) {
        s = Integer.toString((int) (percent));
      } else {
        s = Double.toString(percent);
      }
      // Plain doubles such as 39.21568... are clipped to "39.2"; this cuts digits rather than
      // rounding.
      if (s.length() > 4) {
        s = s.substring(0, 4); // for now just clip off the end
      }
    }
    valueField.setText(s);
  }

  public boolean getValueIsAdjusting() {
    return slider.getValueIsAdjusting();
  }

  private void onSliderChanged(ChangeEvent e) {
    int value = getValue();

    updateText(value);
    fireStateChanged(e);
  }

  public synchronized void removeChangeListener(ChangeListener l) {
    // Listener vectors are copied on change so fireStateChanged can iterate a snapshot without
    // locking.
    if ((listeners != null) && listeners.contains(l)) {
      Vector v = (Vector) (listeners.clone());
      v.removeElement(l);
      listeners = v;
    }
  }

  public synchronized void addChangeListener(ChangeListener l) {
    Vector v = (listeners == null) ? new Vector(2) : (Vector) (listeners
        .clone());

    if (!v.contains(l)) {
      v.addElement(l);
      listeners = v;
    }
  }

  protected void fireStateChanged(ChangeEvent e) {
    if (listeners != null) {
      // Local copy keeps the loop on one snapshot even if a listener is added or removed during
      // dispatch.
      Vector listeners = this.listeners;
      int count = listeners.size();

      for (int i = 0; i < count; i++) {
        ((ChangeListener) listeners.elementAt(i)).stateChanged(e);
      }
    }
  }

  // vvvvvvvvvvvvvvv SERIALIZABLE BOILERPLATE vvvvvvvvvvvvvvvvvvvvvvvv

  void save(ObjectOutput out) throws IOException {
    SerializeWriteHelper writeHelper;

    writeHelper = SerializeWriteHelper.getInstance(out, FORMAT_VERSION);
    writeHelper.writeStringObject(VERSION);
    // Only the raw slider position is stored, so minimum, maximum and offset must match those used
    // when saving.
    writeHelper.writeInt(slider.getValue());
    // assertion -- min, max, and offset will already be set

    writeHelper.recordCrc();
  }

  void load(ObjectInput in) throws ClassNotFoundException, IOException {
    SerializeReadHelper readHelper;
    String readVersion;
    int value;

    readHelper = SerializeReadHelper.getInstance(in, FORMAT_VERSION);
    // Check versions
    readVersion = readHelper.readStringObject();
    // Any other version string is rejected rather than read.
    if (readVersion.compareTo(VERSION) != 0) {
      throw new IOException("Unrecognized version of "
          + this.getClass().getName());
    }
    value = readHelper.readInt();
    slider.setValue(value);
    // The value is applied before the checksum is checked, so corrupted data can still move the
    // slider before the exception.
    if (!readHelper.isReadAndCheckCrcOk()) {
      throw new IOException(this.getClass().getName() + " data is corrupted");
    }
  }

  public void setEnabled(boolean enabled) {
    slider.setEnabled(enabled);
    super.setEnabled(enabled);
  }

}
