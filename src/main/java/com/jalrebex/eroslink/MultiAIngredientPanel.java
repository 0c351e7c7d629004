/*
 * Swing form that edits a MultiAIngredient. Two text fields hold the start and end percentages,
 * three checkboxes choose which outputs multi-adjust drives, and an Unscaled checkbox holds the
 * full-range flag. The constructor builds the widgets and layout through jbInit.
 * getPartialIngredient copies the widgets into a new ingredient, and setPartial copies an
 * ingredient back into the widgets; both cover the same six values, so adding a field means
 * changing both. Until setPartial is called, the form shows 80 to 100 percent with only Level
 * checked.
 */
package com.jalrebex.eroslink;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel for configuring a MultiAIngredient
 */

public class MultiAIngredientPanel extends IngredientPanel
{
    private GridBagLayout mainLayout= new GridBagLayout();
    private JTextField startField= new JTextField();
    private JTextField endField= new JTextField();
    private JLabel startLabel= new JLabel();
    private JLabel endLabel= new JLabel();
    /**
     * This panel holds the Affect label and the three output checkboxes on one row, using its own
     * GridBagLayout separate from the main grid.
     */
    private JPanel affectPanel= new JPanel();
    private JCheckBox levelCheck= new JCheckBox();
    private JCheckBox frequencyCheck= new JCheckBox();
    private JCheckBox widthCheck= new JCheckBox();
    private GridBagLayout affectLayout= new GridBagLayout();
    private JLabel affectLabel= new JLabel();
    /**
     * This checkbox maps to the ingredient's full-range flag, which lowers the value floor for
     * intensity and width.
     */
    private JCheckBox unscaledCheck= new JCheckBox();

    public MultiAIngredientPanel()
    {
        // Any failure while building the widgets is printed and swallowed, so construction still
        // succeeds and leaves a partly built panel.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void jbInit() throws Exception
    {
        startField.setToolTipText("Start percentage, may be fractional");
        // This default text is what getPartialIngredient parses if the user never edits the field.
        startField.setText("80.0");
        setLayout(mainLayout);
        endField.setToolTipText("End percentage, may be fractional");
        endField.setText("100.0");
        startLabel.setText("Start percentage");
        endLabel.setText("End percentage");
        levelCheck.setToolTipText("Should Multi-Adjust affect the level");
        levelCheck.setSelected(true);
        levelCheck.setText("Level");
        frequencyCheck.setToolTipText("Should Multi-Adjust affect the frequency");
        frequencyCheck.setText("Frequency");
        widthCheck.setToolTipText("Should Multi-Adjust affect the pulse width");
        widthCheck.setText("Width");
        affectPanel.setLayout(affectLayout);
        affectLabel.setText("Affect:");
        unscaledCheck.setText("Unscaled");
        unscaledCheck.setToolTipText("Make 0-100 map onto the full legal range of values, or make it match the interactive controls");
        // In the main grid, labels sit in column 0 anchored east and fields sit in column 1
        // stretched horizontally with weight 0.2. The affect row spans three columns at row 2, and
        // Unscaled sits at row 3 in column 1.
        add(
            startField, 
            new GridBagConstraints(
                1, 0,
                1, 1,
                0.2, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                new Insets(0,4,0,4), 0,0
            )
        );
        add(
            startLabel,
            new GridBagConstraints(
                0, 0,
                1, 1,
                0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 
                new Insets(0,4,0,4), 0,0
            )
        );
        add(
            endLabel, 
            new GridBagConstraints(
                0, 1,
                1, 1, 
                0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 
                new Insets(0,4,0,4), 0,0
            )
        );
        add(
            endField, 
            new GridBagConstraints(
                1, 1,
                1, 1, 
                0.2, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                new Insets(0,4,0,4), 0,0
            )
        );
        // BOTH fill with zero insets lets the nested panel take the full width of its three-column
        // span.
        add(
            affectPanel,
            new GridBagConstraints(
                0, 2,
                3, 1,
                0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0
            )
        );
        // Inside affectPanel the label takes column 0 and the checkboxes take columns 1 to 3,
        // separated by 4-pixel insets on their facing sides.
        affectPanel.add(
            levelCheck,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 4), 0, 0)
        );
        affectPanel.add(
            frequencyCheck,
            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 4, 0, 4), 0, 0)
        );
        affectPanel.add(
            widthCheck,
            new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 4, 0, 0), 0, 0)
        );
        affectPanel.add(
            affectLabel,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0)
        );
        add(
             unscaledCheck,
             new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
                    , GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 4), 0, 0)
        );
    }

    public void setEntryPointModels(EntryPointModels entryPointModels)
    {
        super.setEntryPointModels(entryPointModels);
    }

    /**
     * Create an ingredient from the ui
     *
     * @return the ingredient
     */
    Ingredient getPartialIngredient()
    {
        // Text that does not parse, including a blank field, becomes 0.0 before the setter clamps
        // it. So "abc" yields 0, "150" yields 100, and "12.5" stays 12.5.
        double percent;
        MultiAIngredient result= new MultiAIngredient();
        try {
            percent= Double.parseDouble(startField.getText());
        } catch (NumberFormatException nfe) {
            percent= 0.0;
        }
        result.setStartPercent(percent);
        try {
            percent= Double.parseDouble(endField.getText());
        } catch (NumberFormatException nfe) {
            percent= 0.0;
        }
        result.setEndPercent(percent);
        // Each checkbox maps one-to-one onto a flag: Level drives intensity, Frequency drives
        // frequency, Width drives pulse width and Unscaled drives full range.
        if (levelCheck.isSelected()) {
            result.setIntensity(true);
        } else {
            result.setIntensity(false);
        }
        if (frequencyCheck.isSelected()) {
            result.setFrequency(true);
        } else {
            result.setFrequency(false);
        }
        if (widthCheck.isSelected()) {
            result.setPulseWidth(true);
        } else {
            result.setPulseWidth(false);
        }
        if (unscaledCheck.isSelected()) {
            result.setFullRange(true);
        } else {
            result.setFullRange(false);
        }
        return result;
    }

    /**
     * Initialize the ui from a partial ingredient
     *
     * @param target the ingredient
     */
    void setPartial(Ingredient target)
    {
        // The cast throws ClassCastException for any other ingredient type. Double.toString shows
        // a stored 80 as "80.0", which matches the default text format.
        MultiAIngredient ingredient= (MultiAIngredient)target;
        startField.setText(Double.toString(ingredient.getStartPercent()));
        endField.setText(Double.toString(ingredient.getEndPercent()));
        levelCheck.setSelected(ingredient.isIntensity());
        frequencyCheck.setSelected(ingredient.isFrequency());
        widthCheck.setSelected(ingredient.isPulseWidth());
        unscaledCheck.setSelected(ingredient.isFullRange());
    }
}
