/*
 * Swing form for editing a RampIngredient. jbInit lays out the start, end and time fields, the
 * end-action combo box, the channel check boxes and the Unscaled box. setEntryPointModels fills
 * the combo box, and getPartialIngredient reads its end action from that combo box.
 * getPartialIngredient builds a fresh RampIngredient from the widgets, and setPartial copies one
 * back into them, so the two must cover the same fields.
 */
package com.jalrebex.eroslink;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RampIngredientPanel extends IngredientPanel {
  private GridBagLayout panelLayout = new GridBagLayout();
  private JTextField startTextField = new JTextField();
  private JTextField endTextField = new JTextField();
  private JLabel startTextLabel = new JLabel();
  private JLabel endTextLabel = new JLabel();
  private JLabel secondsTextLabel = new JLabel();
  private JTextField secondsTextField = new JTextField();
  private JLabel thenTextLabel = new JLabel();
  private JComboBox thenComboBox = new JComboBox();
  private JPanel objectivePanel = new JPanel();
  private JCheckBox intensityCb = new JCheckBox();
  private JCheckBox freqCb = new JCheckBox();
  private JCheckBox widthCb = new JCheckBox();
  private GridBagLayout objectiveLayout = new GridBagLayout();
  private JLabel objectiveLabel = new JLabel();
  private JCheckBox unscaledCb = new JCheckBox();

  /**
   * Any exception from jbInit is printed and not rethrown, so the panel is still created even if
   * its layout is incomplete.
   */
  public RampIngredientPanel() {
      try {
          jbInit();
      }
      catch(Exception e) {
          e.printStackTrace();
      }
  }

  /**
   * The defaults are 80 to 100 percent over 2 seconds, applied to the level channel only. The main
   * grid puts labels in column 0 and fields in column 1. The "then" label and combo box sit in
   * columns 2 and 3 of row 1, Unscaled is at column 3 of row 0, and the channel row is a sub-panel
   * spanning all four columns of row 3.
   */
  void jbInit() throws Exception {
    startTextField.setToolTipText("Start ramping from this value, "+
				   "may be fractional.");
    startTextField.setText("80.0");
      this.setLayout(panelLayout);
    endTextField.setToolTipText("The end value of the ramp, may be fractional.");
    endTextField.setText("100.0");
    startTextLabel.setText("Start percentage");
    endTextLabel.setText("End percentage");
    secondsTextLabel.setText("Time in seconds");
    secondsTextField.setToolTipText("The total ramp time, may be fractional.");
    secondsTextField.setText("2.0");
    thenTextLabel.setText("then");
    intensityCb.setToolTipText("Apply the ramp to level");
    intensityCb.setSelected(true);
    intensityCb.setText("Level");
    freqCb.setToolTipText("Apply the ramp to frequency");
    freqCb.setText("Frequency");
    widthCb.setToolTipText("Apply the ramp to pulse width");
    widthCb.setText("Width");
    objectivePanel.setLayout(objectiveLayout);
    objectiveLabel.setText("Affect:");
    unscaledCb.setToolTipText("Make 0-100 map onto the full legal range of values, or make it match the interactive controls");
    unscaledCb.setText("Unscaled");
    thenComboBox.setToolTipText("When the ramp reaches the end, it should do this");
    // Only the text fields (weight .2) and the combo box (weight 1) take extra width, so the combo
    // box gets most of it.
    this.add(startTextField,
	     new GridBagConstraints(1,0,1,1, .2,0,
				    GridBagConstraints.WEST,
				    GridBagConstraints.HORIZONTAL,
				    new Insets(0,4,0,0),
				    0,0));
    this.add(startTextLabel,
	     new GridBagConstraints(0,0,1,1, 0,0
				    ,GridBagConstraints.EAST,
				    GridBagConstraints.NONE,
				    new Insets(0,4,0,4),
				    0,0));
    this.add(endTextLabel,
	     new GridBagConstraints(0,1,1,1, 0,0
				    ,GridBagConstraints.EAST,
				    GridBagConstraints.NONE,
				    new Insets(0,4,0,4),
				    0,0));
    this.add(endTextField,
	     new GridBagConstraints(1,1,1,1, .2,0
				    ,GridBagConstraints.WEST,
				    GridBagConstraints.HORIZONTAL,
				    new Insets(0,4,0,0),
				    0,0));
    this.add(secondsTextLabel,
	     new GridBagConstraints(0,2,1,1, 0,0
				    ,GridBagConstraints.EAST,
				    GridBagConstraints.NONE,
				    new Insets(0,4,0,4),
				    0,0));
    this.add(secondsTextField,
	     new GridBagConstraints(1,2,1,1, .2,0
				    ,GridBagConstraints.WEST,
				    GridBagConstraints.HORIZONTAL,
				    new Insets(0,4,0,0),
				    0,0));
    this.add(thenTextLabel,
	     new GridBagConstraints(2,1,1,1, 0,0
				    ,GridBagConstraints.CENTER,
				    GridBagConstraints.NONE,
				    new Insets(0,4,0,4),
				    0,0));
    this.add(thenComboBox,
	     new GridBagConstraints(3,1,1,1, 1,0
				    ,GridBagConstraints.CENTER,
				    GridBagConstraints.HORIZONTAL,
				    new Insets(0,0,0,4),
				    0,0));
    this.add(objectivePanel,
	     new GridBagConstraints(0,3,4,1, 0,0
				    ,GridBagConstraints.CENTER,
				    GridBagConstraints.BOTH,
				    new Insets(0,0,0,0),
				    0,0));
    objectivePanel.add(intensityCb, 
	       new GridBagConstraints(1,0,1,1, 0,0
				      ,GridBagConstraints.CENTER,
				      GridBagConstraints.NONE,
				      new Insets(0,0,0,4),
				      0,0));
    objectivePanel.add(freqCb, 
	       new GridBagConstraints(2,0,1,1, 0,0
				      ,GridBagConstraints.CENTER,
				      GridBagConstraints.NONE,
				      new Insets(0,4,0,4),
				      0,0));
    objectivePanel.add(widthCb, 
	       new GridBagConstraints(3,0,1,1, 0,0
				      ,GridBagConstraints.CENTER,
				      GridBagConstraints.NONE,
				      new Insets(0,4,0,0),
				      0,0));
    objectivePanel.add(objectiveLabel, 
	       new GridBagConstraints(0,0,1,1, 0,0
				      ,GridBagConstraints.CENTER,
				      GridBagConstraints.NONE,
				      new Insets(0,0,0,0),
				      0,0));
    this.add(unscaledCb, 
	       new GridBagConstraints(3,0,1,1, 0,0
				      ,GridBagConstraints.WEST,
				      GridBagConstraints.NONE,
				      new Insets(0,0,0,0),
				      0,0));
  }

  /**
   * Installs a ReferenceComboBoxModel over the goto model from epm and adds a list listener. It
   * then selects the first entry when there is one, so a new ramp starts with a defined end
   * action.
   */
  public void setEntryPointModels(EntryPointModels epm) {
    super.setEntryPointModels(epm);
    thenComboBox.setModel(new ReferenceComboBoxModel(epm.getGotoModel()));
    
    thenComboBox.getModel().addListDataListener(new Bug_4741130_ListDataListener(thenComboBox));

    if(thenComboBox.getItemCount() > 0) {
	  thenComboBox.setSelectedIndex(0);
    }
  }


  /**
   * Text that fails to parse becomes 0 before the setters clamp it; for example, "abc" for the end
   * gives 0, and "150" gives 100.
   */
  Ingredient getPartialIngredient() {
    RampIngredient ingredient = new RampIngredient();

    double d;

    try {
      d = Double.parseDouble(startTextField.getText());
    } catch(NumberFormatException nfe) {
      d = 0;
    }
    ingredient.setStartPercent(d);

    try {
      d = Double.parseDouble(endTextField.getText());
    } catch(NumberFormatException nfe) {
      d = 0;
    }
    ingredient.setEndPercent(d);

    try {
      d = Double.parseDouble(secondsTextField.getText());
    } catch(NumberFormatException nfe) {
      d = 0;
    }
    ingredient.setTimeSeconds(d);

    // Stores the selection's string form, which setPartial later matches back through setComboBox.
    ingredient.setAndThen(thenComboBox.getModel().getSelectedItem().toString());

    // Each check box maps directly onto one flag of the new ingredient.
    if(intensityCb.isSelected())  ingredient.setIntensity(true);
    else ingredient.setIntensity(false);

    if(freqCb.isSelected())  ingredient.setFrequency(true);
    else ingredient.setFrequency(false);

    if(widthCb.isSelected())  ingredient.setPulseWidth(true);
    else ingredient.setPulseWidth(false);

    if(unscaledCb.isSelected())  ingredient.setFullRange(true);
    else ingredient.setFullRange(false);

    return ingredient;
  }


  /**
   * The target must be a RampIngredient, or the cast throws ClassCastException. Numbers are shown
   * with Double.toString, so 80 appears as "80.0".
   */
  void setPartial(Ingredient target) {
    RampIngredient ingredient = (RampIngredient)target;
    startTextField.setText(Double.toString(ingredient.getStartPercent()));
    endTextField.setText(Double.toString(ingredient.getEndPercent()));
    secondsTextField.setText(Double.toString(ingredient.getTimeSeconds()));
    
    IngredientPanel.setComboBox(thenComboBox,
				ingredient.getAndThen());

    intensityCb.setSelected(ingredient.isIntensity());
    freqCb.setSelected(ingredient.isFrequency());
    widthCb.setSelected(ingredient.isPulseWidth());
    unscaledCb.setSelected(ingredient.isFullRange());

  }
}
