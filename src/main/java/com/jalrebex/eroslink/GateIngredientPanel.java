/*
 * Edits a GateIngredient's on and off times, in seconds, through two text fields.
 * getPartialIngredient parses both fields into a new GateIngredient, warning and using 0 for text
 * that is not a number. setPartial writes an ingredient's times back as text. Both fields start at
 * 2.0.
 */
package com.jalrebex.eroslink;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class GateIngredientPanel extends IngredientPanel {
  private GridBagLayout panelLayout = new GridBagLayout();
  private JLabel onLabel = new JLabel();
  private JTextField onTimeField = new JTextField();
  private JLabel onSecondsLabel = new JLabel();
  private JTextField offTimeField = new JTextField();
  private JLabel offLabel = new JLabel();
  private JLabel offSecondsLabel = new JLabel();

  //Construct the panel
  public GateIngredientPanel() {
    // A failure inside jbInit is printed, not rethrown, so the panel is still returned.
    try {
      jbInit();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  //Component initialization
  void jbInit() throws Exception {
    onLabel.setText("On time");
    this.setLayout(panelLayout);
    onTimeField.setToolTipText("Value may be fractional (ex: 1.5)");
    onTimeField.setText("2.0");
    onSecondsLabel.setText("seconds");
    offTimeField.setText("2.0");
    offTimeField.setToolTipText("Value may be fractional (ex: 1.5)");
    offLabel.setText("Off time");
    offSecondsLabel.setText("seconds");
    // Column 0 holds right-aligned labels, column 1 the fields, which take the spare width through
    // weightx .5 and horizontal fill, and column 2 "seconds". Row 0 is the on time, row 1 the off
    // time.
    this.add(onLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                             ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
    this.add(onTimeField, new GridBagConstraints(1, 0, 1, 1, .5, 0.0
                                                 ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 4), 0, 0));
    this.add(onSecondsLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                                                    ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
    this.add(offTimeField, new GridBagConstraints(1, 1, 1, 1, .5, 0.0
                                                  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 4), 0, 0));
    this.add(offLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                              ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
    this.add(offSecondsLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                                                     ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
  }

  public void setEntryPointModels(EntryPointModels entryPointModels) {
    super.setEntryPointModels(entryPointModels);
  }

  Ingredient getPartialIngredient() {
    GateIngredient ret = new GateIngredient();
    // Reused for both fields; each parse or fallback assigns it before it is passed to a setter.
    double seconds;
    try {
      // Text that does not parse becomes 0, and the user is told, since an off time of 0
      // disables gating. Negative input is clamped later by the setter.
      seconds = Double.parseDouble(onTimeField.getText());
    } catch(NumberFormatException numberFormatException) {
      seconds = 0;
      // The dialog is modal, so with both fields invalid the user dismisses the on-time warning
      // before seeing the off-time one.
      JOptionPane.showMessageDialog(this, "The gate on time \"" + onTimeField.getText() + "\" is not a number, 0 is used.", "Invalid number", JOptionPane.WARNING_MESSAGE);
    }
    ret.setOnTimeSeconds(seconds);
    try {
      // parseDouble ignores surrounding whitespace and accepts forms such as "1.5" or "1e1"; an
      // empty field throws and becomes 0.
      seconds = Double.parseDouble(offTimeField.getText());
    } catch(NumberFormatException numberFormatException) {
      seconds = 0;
      JOptionPane.showMessageDialog(this, "The gate off time \"" + offTimeField.getText() + "\" is not a number, 0 is used.", "Invalid number", JOptionPane.WARNING_MESSAGE);
    }
    ret.setOffTimeSeconds(seconds);
    return (ret);
  }

  void setPartial(Ingredient ingredient) {
    GateIngredient incomingIngredient = (GateIngredient) ingredient;
    // Double.toString writes 2 as "2.0" and 0.0001 as "1.0E-4", and parseDouble reads both back to
    // the same double.
    onTimeField.setText(Double.toString(incomingIngredient.getOnTimeSeconds()));
    offTimeField.setText(Double.toString(incomingIngredient.getOffTimeSeconds()));
  }
}
