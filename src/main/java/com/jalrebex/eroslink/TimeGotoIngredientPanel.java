/*
 * Edits a TimeGotoIngredient with a text field for the delay in seconds and a combo of targets
 * taken from the chain model. getPartialIngredient builds a new ingredient from the widgets, and
 * setPartial loads one back into them. setEntryPointModels must run first so the combo has items
 * to choose from.
 */
package com.jalrebex.eroslink;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TimeGotoIngredientPanel
    extends IngredientPanel {
  private GridBagLayout layout = new GridBagLayout();
  private JLabel delayLabel = new JLabel();
  private JTextField delayField = new JTextField();
  private JLabel secondsLabel = new JLabel();
  private JComboBox andThenCombo = new JComboBox();

  public TimeGotoIngredientPanel() {
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  void jbInit() throws Exception {
    delayLabel.setText("Delay");
    this.setLayout(layout);
    delayField.setToolTipText(
        "How long to wait, Value may be fractional (ex: 1.5)");
    // Delay shown before any ingredient is loaded.
    delayField.setText("30.0");
    secondsLabel.setText("seconds, then");
    andThenCombo.setToolTipText("What to do after the time has expired");
    this.add(delayLabel,
             new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                    , GridBagConstraints.CENTER,
                                    GridBagConstraints.NONE,
                                    new Insets(0, 4, 0, 4), 0, 0));
    // Weights 0.5 here and 1.0 on the combo split the spare width 1:2 between them.
    this.add(delayField,
             new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0
                                    , GridBagConstraints.CENTER,
                                    GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 4, 0, 4), 0, 0));
    this.add(secondsLabel,
             new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                                    , GridBagConstraints.CENTER,
                                    GridBagConstraints.NONE,
                                    new Insets(0, 4, 0, 4), 0, 0));
    this.add(andThenCombo, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 4, 0, 4), 0, 0));
  }

  public void setEntryPointModels(EntryPointModels models) {
    super.setEntryPointModels(models);
    andThenCombo.setModel(new ReferenceComboBoxModel(models.getChainModel()));
    // The listener is attached to the new model each time models are set.
    andThenCombo.getModel().addListDataListener(new Bug_4741130_ListDataListener(
        andThenCombo));
    // An empty chain model leaves nothing selected.
    if (andThenCombo.getItemCount() > 0) {
      andThenCombo.setSelectedIndex(0);
    }
  }

  Ingredient getPartialIngredient() {
    TimeGotoIngredient result = new TimeGotoIngredient();
    double seconds;
    try {
      // Unparsable text such as "abc" becomes 0.0, and a negative value such as "-5" is clamped to
      // 0 by setTimeSeconds.
      seconds = Double.parseDouble(delayField.getText());
    }
    catch (NumberFormatException e) {
      seconds = 0.0;
    }
    result.setTimeSeconds(seconds);
    // Needs a selected combo item; that item's toString becomes the stored name.
    result.setAndThen(andThenCombo.getModel().getSelectedItem().toString());
    return result;
  }

  void setPartial(Ingredient ingredient) {
    TimeGotoIngredient timeGotoIngredient = (TimeGotoIngredient) ingredient;
    // Double.toString writes 30 as "30.0", which parses back to the same value.
    delayField.setText(Double.toString(timeGotoIngredient.getTimeSeconds()));
    setComboBox(andThenCombo, timeGotoIngredient.getAndThen());
  }
}
