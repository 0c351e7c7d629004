/*
 * Shows one channel's level as two stacked InteractiveSliderPanel rows, a current level and a
 * maximum, each with its own label, and passes their values, enabled state and change events
 * straight through to callers. Both sliders use the default 0 to 255 range, so the level setters
 * clamp into it, and both display a truncated percentage that tops out at 99. Listeners added here
 * are registered on the inner slider panels, so they fire on every slider movement, including
 * drags still in progress, which callers can tell apart with the IsAdjusting getters.
 */
package com.jalrebex.eroslink;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

public class LevelControlPanel extends JPanel {
  private JLabel levelLabel = new JLabel();
  private GridBagLayout layout = new GridBagLayout();
  private InteractiveSliderPanel currentSlider = new InteractiveSliderPanel();
  private InteractiveSliderPanel maxSlider = new InteractiveSliderPanel();
  private JLabel currentLevelLabel = new JLabel();
  private JLabel maxLevelLabel = new JLabel();

  public LevelControlPanel() {
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void jbInit() throws Exception {
    levelLabel.setText("A");
    this.setLayout(layout);
    currentLevelLabel.setText("Level");
    maxLevelLabel.setText("Maximum");
    maxSlider.setToolTipText("Level to exceed this value");
    // Each of these setters re-renders the value text, so the final display is the same whatever
    // their order; with a high percent of 99, a value of 255 shows "99" and 128 shows "49"
    // (128/255*99 = 49.7, truncated).
    maxSlider.setValue(255);
    maxSlider.setTruncating(true);
    maxSlider.setHighPercent(99);
    currentSlider
        .setToolTipText("Current level, will not exceed max even if you drag it beyond");
    currentSlider.setValue(0);
    currentSlider.setTruncating(true);
    currentSlider.setHighPercent(99);
    // Column 0 holds the channel label across both rows, column 1 the row names and column 2 the
    // sliders, whose weight of 1 lets them take all extra width.
    add(levelLabel, new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    add(currentSlider, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    add(maxSlider, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    add(currentLevelLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    add(maxLevelLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
  }

  public void setLevelLabel(String text) {
    levelLabel.setText(text);
  }

  public void setCurrentLevel(int value) {
    currentSlider.setValue(value);
  }

  public int getCurrentLevel() {
    return currentSlider.getValue();
  }

  public void setCurrentLevelEnabled(boolean enabled) {
    currentSlider.setEnabled(enabled);
  }

  public boolean isCurrentLevelEnabled() {
    return currentSlider.isEnabled();
  }

  public void setMaxLevel(int value) {
    maxSlider.setValue(value);
  }

  public int getMaxLevel() {
    return maxSlider.getValue();
  }

  public void setMaxLevelEnabled(boolean enabled) {
    maxSlider.setEnabled(enabled);
  }

  public boolean isMaxLevelEnabled() {
    return maxSlider.isEnabled();
  }

  public void addCurrentChangeListener(ChangeListener l) {
    currentSlider.addChangeListener(l);
  }

  public void removeCurrentChangeListener(ChangeListener l) {
    currentSlider.removeChangeListener(l);
  }

  public void addMaxChangeListener(ChangeListener l) {
    maxSlider.addChangeListener(l);
  }

  public void removeMaxChangeListener(ChangeListener l) {
    maxSlider.removeChangeListener(l);
  }

  /**
   * Widths are zero until the panel has been laid out; the sum is the channel label plus the wider
   * of the two row names.
   */
  public int getLabelWidth() {
    return levelLabel.getWidth()
        + Math.max(maxLevelLabel.getWidth(), currentLevelLabel.getWidth());
  }

  public boolean getCurrentLevelIsAdjusting() {
    return currentSlider.getValueIsAdjusting();
  }

  public boolean getMaxLevelIsAdjusting() {
    return maxSlider.getValueIsAdjusting();
  }
}
