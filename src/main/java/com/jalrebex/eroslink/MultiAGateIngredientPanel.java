/*
 * Edits a MultiAGateIngredient: two text fields take the minimum and maximum time in seconds, and
 * two check boxes choose whether multi-adjust drives the gate on time, the off time or both.
 * getPartialIngredient builds a new ingredient from the current widgets and setPartial copies an
 * existing one back into them, so the two form a round trip over the same four values. The panel
 * starts at 0.1 and 1.0 seconds with both boxes ticked.
 */
package com.jalrebex.eroslink;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MultiAGateIngredientPanel extends IngredientPanel {
  private GridBagLayout layout = new GridBagLayout();
  private JTextField minTimeField = new JTextField();
  private JTextField maxTimeField = new JTextField();
  private JLabel minLabel = new JLabel();
  private JLabel maxLabel = new JLabel();
  private JPanel affectPanel = new JPanel();
  private JCheckBox onTimeBox = new JCheckBox();
  private JCheckBox offTimeBox = new JCheckBox();
  private GridBagLayout affectLayout = new GridBagLayout();
  private JLabel affectLabel = new JLabel();
  private JLabel minSecondsLabel = new JLabel();
  private JLabel maxSecondsLabel = new JLabel();

  public MultiAGateIngredientPanel() {
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void jbInit() throws Exception {
    // At 250 ticks per second, 0.1 s becomes 25 ticks and 1.0 s becomes 250, so both defaults fit
    // in a byte and the ingredient keeps its finest gate unit.
    minTimeField.setToolTipText("Approximate shortest time to allow, may be fractional");
    minTimeField.setText("0.1");
    setLayout(layout);
    maxTimeField.setToolTipText("Approximate longest time to allow, may be fractional");
    maxTimeField.setText("1.0");
    minLabel.setText("Min time");
    maxLabel.setText("Max time");
    onTimeBox.setToolTipText("Should Multi-Adjust apply to the on time");
    onTimeBox.setSelected(true);
    onTimeBox.setText("On time");
    offTimeBox.setToolTipText("Should Multi-Adjust apply to the off time");
    offTimeBox.setSelected(true);
    offTimeBox.setText("Off time");
    affectPanel.setLayout(affectLayout);
    affectLabel.setText("Affect:");
    minSecondsLabel.setText("seconds");
    maxSecondsLabel.setText("seconds");
    // Rows 0 and 1 each read label, field, "seconds"; the two fields share the extra width, and
    // the check box strip spans row 2 beneath them.
    add(minTimeField, new GridBagConstraints(1, 0, 1, 1, 0.2, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
            4, 0, 4), 0, 0));
    add(minLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 4, 0,
            4), 0, 0));
    add(maxLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 4, 0,
            4), 0, 0));
    add(maxTimeField, new GridBagConstraints(1, 1, 1, 1, 0.2, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
            4, 0, 4), 0, 0));
    add(affectPanel, new GridBagConstraints(0, 2, 4, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,
            0, 0, 0), 0, 0));
    affectPanel.add(onTimeBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            4), 0, 0));
    affectPanel.add(offTimeBox, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 4, 0,
            4), 0, 0));
    affectPanel.add(affectLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    add(minSecondsLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0,
            4), 0, 0));
    add(maxSecondsLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0,
            4), 0, 0));
  }

  /**
   * Only delegates to the superclass; this panel keeps no entry point state of its own.
   */
  public void setEntryPointModels(EntryPointModels entryPointModels) {
    super.setEntryPointModels(entryPointModels);
  }

  Ingredient getPartialIngredient() {
    MultiAGateIngredient newIngredient = new MultiAGateIngredient();
    double seconds;

    try {
      // Text that is empty or not a number falls back to 0, which for the minimum means the gate
      // is forced on or off at multi-adjust's minimum position; parsed values are then clamped by
      // the setter to 0 through 100, so "150" becomes 100.
      seconds = Double.parseDouble(minTimeField.getText());
    } catch (NumberFormatException nfe) {
      seconds = 0;
    }
    newIngredient.setMinTimeSeconds(seconds);
    try {
      seconds = Double.parseDouble(maxTimeField.getText());
    } catch (NumberFormatException nfe) {
      seconds = 0;
    }
    newIngredient.setMaxTimeSeconds(seconds);
    if (onTimeBox.isSelected()) {
      newIngredient.setOnTime(true);
    } else {
      newIngredient.setOnTime(false);
    }
    if (offTimeBox.isSelected()) {
      newIngredient.setOffTime(true);
    } else {
      newIngredient.setOffTime(false);
    }
    return newIngredient;
  }

  void setPartial(Ingredient ingredient) {
    // Throws ClassCastException if given any other ingredient type; Double.toString writes a value
    // such as 1 back as "1.0", which parseDouble reads back to the same double.
    MultiAGateIngredient multiAGateIngredient = (MultiAGateIngredient) ingredient;

    minTimeField.setText(Double.toString(multiAGateIngredient
        .getMinTimeSeconds()));
    maxTimeField.setText(Double.toString(multiAGateIngredient
        .getMaxTimeSeconds()));
    onTimeBox.setSelected(multiAGateIngredient.isOnTime());
    offTimeBox.setSelected(multiAGateIngredient.isOffTime());

  }
}
