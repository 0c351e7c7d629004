/*
 * Lets the user choose, with two groups of radio buttons, where a gate's on time and its off time
 * each come from, and converts between that choice and a GateFromIngredient. The constructor lays
 * out the buttons once. getPartialIngredient reads the current selection into a new ingredient,
 * and setPartial does the reverse. A value given to setPartial is therefore read back unchanged
 * for MULTI_A, ADV_P and SET_VALUE. Each group starts with Set Value selected.
 */
package com.jalrebex.eroslink;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class GateFromIngredientPanel extends IngredientPanel {
  private GridBagLayout panelLayout = new GridBagLayout();
  private JPanel radioPanel = new JPanel();
  private JRadioButton onAdvancedRadio = new JRadioButton();
  private JRadioButton onMultiARadio = new JRadioButton();
  private JRadioButton onSetValueRadio = new JRadioButton();
  /**
   * Keeps the three on-time buttons mutually exclusive, independently of the off-time group.
   */
  private ButtonGroup onGroup = new ButtonGroup();
  private JRadioButton offMultiARadio = new JRadioButton();
  private JRadioButton offSetValueRadio = new JRadioButton();
  private JRadioButton offAdvancedRadio = new JRadioButton();
  private ButtonGroup offGroup = new ButtonGroup();
  private GridBagLayout radioPanelLayout = new GridBagLayout();
  private JLabel offLabel = new JLabel();
  private JLabel onLabel = new JLabel();

  //Construct the panel
  public GateFromIngredientPanel() {
    // A failure inside jbInit is printed, not rethrown, so construction still returns a panel.
    try {
      jbInit();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  //Component initialization
  void jbInit() throws Exception {
    setLayout(panelLayout);
    onAdvancedRadio.setToolTipText("Advanced Parameter");
    onAdvancedRadio.setText("Effect");
    onMultiARadio.setToolTipText("The Multi-Adjust control");
    onMultiARadio.setText("Multi A");
    onSetValueRadio.setToolTipText("The last known value");
    onSetValueRadio.setSelected(true);
    onSetValueRadio.setText("Set Value");
    radioPanel.setLayout(radioPanelLayout);
    offMultiARadio.setToolTipText("The Multi-Adjust control");
    offMultiARadio.setText("Multi A");
    offSetValueRadio.setToolTipText("The last known value");
    offSetValueRadio.setSelected(true);
    offSetValueRadio.setText("Set Value");
    offAdvancedRadio.setToolTipText("Advanced Parameter");
    // The off group's advanced button reads "Tempo" while the on group's reads "Effect", yet
    // getPartialIngredient maps both to ADV_P.
    offAdvancedRadio.setText("Tempo");
    offLabel.setText("Gate off-time comes from:");
    onLabel.setText("Gate on-time comes from:");
    // The whole radio grid sits in a single cell of the outer layout.
    this.add(radioPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Grid rows are: 0 on label, 1 on buttons, 2 off label, 3 off buttons. Columns 0 to 2 hold Set
    // Value, Multi A and the advanced choice, with 4-pixel insets on the outer left and right
    // edges.
    radioPanel.add(onSetValueRadio, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                       ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));
    radioPanel.add(onMultiARadio, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                                      ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    radioPanel.add(onAdvancedRadio, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                                        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 4), 0, 0));
    radioPanel.add(offSetValueRadio, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                                        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));
    radioPanel.add(offMultiARadio, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
                                       ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // A gridwidth of 2 spans columns 2 and 3, and no other component uses column 3.
    radioPanel.add(offAdvancedRadio, new GridBagConstraints(2, 3, 2, 1, 0.0, 0.0
                                        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 4), 0, 0));
    // Labels span all three button columns, anchored west. The off label's 4-pixel top inset
    // separates it from the on buttons above.
    radioPanel.add(offLabel, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0
                                 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 4), 0, 0));
    radioPanel.add(onLabel, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0
                                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
    // ButtonGroup.add deselects an incoming selected button only when the group already has a
    // selection. Since the Set Value buttons are the only preselected ones, each group starts on
    // Set Value whatever the add order.
    onGroup.add(onSetValueRadio);
    onGroup.add(onMultiARadio);
    onGroup.add(onAdvancedRadio);
    offGroup.add(offAdvancedRadio);
    offGroup.add(offMultiARadio);
    offGroup.add(offSetValueRadio);
  }

  /**
   * Only delegates to the superclass.
   */
  public void setEntryPointModels(EntryPointModels entryPointModels) {
    super.setEntryPointModels(entryPointModels);
  }

  Ingredient getPartialIngredient() {
    GateFromIngredient ret = new GateFromIngredient();
    // Multi A is tested first, then the advanced button; any other state, such as Set Value
    // selected, falls through to SET_VALUE.
    if (onMultiARadio.isSelected()) {
      ret.setOnFrom(GateFromIngredient.From.MULTI_A);
    }
    else {
      if (onAdvancedRadio.isSelected()) {
        ret.setOnFrom(GateFromIngredient.From.ADV_P);
      }
      else {
        ret.setOnFrom(GateFromIngredient.From.SET_VALUE);
      }
    }
    if (offMultiARadio.isSelected()) {
      ret.setOffFrom(GateFromIngredient.From.MULTI_A);
    }
    else {
      if (offAdvancedRadio.isSelected()) {
        ret.setOffFrom(GateFromIngredient.From.ADV_P);
      }
      else {
        ret.setOffFrom(GateFromIngredient.From.SET_VALUE);
      }
    }
    return ret;
  }

  void setPartial(Ingredient ingredient) {
    // Throws ClassCastException if given any other ingredient type.
    GateFromIngredient incomingIngredient = (GateFromIngredient) ingredient;
    // Compared with ==, so any value other than MULTI_A or ADV_P, null included, selects Set
    // Value.
    if (incomingIngredient.getOnFrom() == GateFromIngredient.From.MULTI_A) {
      // Selecting a button deselects the group's previous choice, so nothing needs clearing first.
      onMultiARadio.setSelected(true);
    }
    else {
      if (incomingIngredient.getOnFrom() == GateFromIngredient.From.ADV_P) {
        onAdvancedRadio.setSelected(true);
      }
      else {
        onSetValueRadio.setSelected(true);
      }
    }

    // The off side is decided independently of the on side.
    if (incomingIngredient.getOffFrom() == GateFromIngredient.From.MULTI_A) {
      offMultiARadio.setSelected(true);
    }
    else {
      if (incomingIngredient.getOffFrom() == GateFromIngredient.From.ADV_P) {
        offAdvancedRadio.setSelected(true);
      }
      else {
        offSetValueRadio.setSelected(true);
      }
    }
  }

}
