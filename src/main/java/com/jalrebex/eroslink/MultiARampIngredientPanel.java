/*
 * Extends the Ramp ingredient editor with Multi-Adjust settings and converts between its widgets
 * and a MultiARampIngredient. getPartialIngredient lets the Ramp panel build a RampIngredient. It
 * copies that ingredient's start, end, time, and-then and target flags into a new
 * MultiARampIngredient, then adds the other bound and the Multi-A choices. setPartial runs the
 * same path backwards: the Ramp panel fills its own widgets first, then this class fills its rows.
 * The two methods mirror each other field for field, so a field added to one must be added to the
 * other.
 */
package com.jalrebex.eroslink;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The panel of the Multi-A Ramp shelf: the Ramp panel plus which values Multi-Adjust drives,
 * whether it moves the low end (min) or the speed of the ramp, and the other bound it approaches.
 * The extra rows are added by initMultiA, not by an override of jbInit: the Ramp constructor calls
 * jbInit before this class's fields exist.
 */
public class MultiARampIngredientPanel extends RampIngredientPanel {
    /**
     * Holds the three Multi-A rows and is added to this panel as a single cell, so the coordinates
     * passed to place inside it start again at zero.
     */
    private JPanel multiAPanel = new JPanel(new GridBagLayout());
    private JCheckBox multiAIntensityCb = new JCheckBox("Level");
    private JCheckBox multiAFrequencyCb = new JCheckBox("Frequency");
    private JCheckBox multiAPulseWidthCb = new JCheckBox("Width");
    private JRadioButton minRadio = new JRadioButton("min");
    private JRadioButton speedRadio = new JRadioButton("speed");
    private ButtonGroup minSpeedGroup = new ButtonGroup();
    /**
     * Starts as "0.0", the same text setPartial writes for a bound of zero through
     * Double.toString.
     */
    private JTextField otherBoundField = new JTextField("0.0", 6);

    public MultiARampIngredientPanel() {
        initMultiA();
    }

    private void initMultiA() {
        // Defaults for a new ingredient: Multi-Adjust drives Level only and moves the min.
        multiAIntensityCb.setSelected(true);
        minRadio.setSelected(true);
        // The group makes the two radios exclusive; setPartial depends on this, since selecting
        // one of them clears the other.
        minSpeedGroup.add(minRadio);
        minSpeedGroup.add(speedRadio);
        otherBoundField.setToolTipText("The percent (min) or seconds (speed) Multi-Adjust approaches, may be fractional.");
        StimBlockPanel.place(multiAPanel, new JLabel("Multi-A:"), 0, 0);
        StimBlockPanel.place(multiAPanel, multiAIntensityCb, 1, 0);
        StimBlockPanel.place(multiAPanel, multiAFrequencyCb, 2, 0);
        StimBlockPanel.place(multiAPanel, multiAPulseWidthCb, 3, 0);
        StimBlockPanel.place(multiAPanel, new JLabel("adjusts:"), 0, 1);
        StimBlockPanel.place(multiAPanel, minRadio, 1, 1);
        StimBlockPanel.place(multiAPanel, speedRadio, 2, 1);
        StimBlockPanel.place(multiAPanel, new JLabel("other bound:"), 0, 2);
        StimBlockPanel.place(multiAPanel, otherBoundField, 1, 2);
        // Occupies row 4 across columns 0 to 3 of this panel's grid and fills its cell in both
        // directions.
        add(multiAPanel, new GridBagConstraints(0, 4, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    Ingredient getPartialIngredient() {
        // The ramp fields come from the Ramp panel's own result rather than from its widgets, so
        // its parsing rules apply unchanged; the cast throws ClassCastException if that result is
        // not a RampIngredient.
        RampIngredient ramp = (RampIngredient) super.getPartialIngredient();
        MultiARampIngredient ingredient = new MultiARampIngredient();
        ingredient.setStartPercent(ramp.getStartPercent());
        ingredient.setEndPercent(ramp.getEndPercent());
        ingredient.setTimeSeconds(ramp.getTimeSeconds());
        ingredient.setAndThen(ramp.getAndThen());
        ingredient.setIntensity(ramp.isIntensity());
        ingredient.setFrequency(ramp.isFrequency());
        ingredient.setPulseWidth(ramp.isPulseWidth());
        ingredient.setFullRange(ramp.isFullRange());
        // Unparsable text gives a bound of 0 rather than an error: "2.5" gives 2.5 and "abc" gives
        // 0, and fractions are kept as typed.
        double d;
        try {
            d = Double.parseDouble(otherBoundField.getText());
        } catch (NumberFormatException nfe) {
            d = 0;
        }
        ingredient.setOtherBound(d);
        ingredient.setMultiAIntensity(multiAIntensityCb.isSelected());
        ingredient.setMultiAFrequency(multiAFrequencyCb.isSelected());
        ingredient.setMultiAPulseWidth(multiAPulseWidthCb.isSelected());
        // One flag stands for both radios: true means min, false means speed.
        ingredient.setMultiAAffectsMin(minRadio.isSelected());
        return ingredient;
    }

    void setPartial(Ingredient target) {
        super.setPartial(target);
        // target must be a MultiARampIngredient, or this cast throws after the Ramp widgets have
        // already been filled.
        MultiARampIngredient ingredient = (MultiARampIngredient) target;
        otherBoundField.setText(Double.toString(ingredient.getOtherBound()));
        multiAIntensityCb.setSelected(ingredient.isMultiAIntensity());
        multiAFrequencyCb.setSelected(ingredient.isMultiAFrequency());
        multiAPulseWidthCb.setSelected(ingredient.isMultiAPulseWidth());
        // Of these two calls, the one passing true selects its radio, and the group clears the
        // other.
        minRadio.setSelected(ingredient.isMultiAAffectsMin());
        speedRadio.setSelected(!ingredient.isMultiAAffectsMin());
    }
}
