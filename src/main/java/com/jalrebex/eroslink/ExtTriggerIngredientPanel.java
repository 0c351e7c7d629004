/*
 * An editor panel for an external-trigger module: a label and a combo box listing the chain's
 * entry points. setEntryPointModels must run first to fill the combo. getPartialIngredient then
 * copies the selection into a new ExtTriggerIngredient, and setPartial pushes a stored target back
 * into the combo.
 */
package com.jalrebex.eroslink;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;

// editor
public class ExtTriggerIngredientPanel extends IngredientPanel {
	private GridBagLayout layout = new GridBagLayout();
    private JLabel whenTriggeredLabel = new JLabel();
    private JComboBox actionCombo = new JComboBox();
	
    /**
     * Layout failures are only printed, so the panel still constructs.
     */
    public ExtTriggerIngredientPanel() {
		try {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	void jbInit() throws Exception {
		
		this.setLayout(layout);
		
		whenTriggeredLabel.setText("When triggered");
		actionCombo.setToolTipText("What to execute when the external trigger is detected");
		
        // The label stays at natural width in column 0, and the combo takes all extra width
        // (weightx 1.0) in column 1.
        this.add(whenTriggeredLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER
            , GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
        this.add(actionCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER
            , GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 4), 0, 0));
	}
		
	/**
	 * The combo gets a new model over the chain model. The first entry is preselected, so
	 * getPartialIngredient has a selection when the chain list isn't empty.
	 */
	public void setEntryPointModels( EntryPointModels epm ){
		super.setEntryPointModels( epm );
		actionCombo.setModel( new ReferenceComboBoxModel( epm.getChainModel() ) );
		actionCombo.getModel().addListDataListener(new Bug_4741130_ListDataListener(actionCombo));
		if(actionCombo.getItemCount() > 0) {
			actionCombo.setSelectedIndex(0);
		}
	}
	
	Ingredient getPartialIngredient(){
		ExtTriggerIngredient ingredient = new ExtTriggerIngredient();
		// Requires a selected item, since toString is called on it directly.
		ingredient.setAndThen( actionCombo.getModel().getSelectedItem().toString() );
		return ingredient;
	}
	
	void setPartial( Ingredient target ){
		// Throws ClassCastException if given any other ingredient type.
		ExtTriggerIngredient ingredient = (ExtTriggerIngredient)target;
		setComboBox( actionCombo, ingredient.getAndThen() );
	}
	
}
