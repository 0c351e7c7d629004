/*
 * Builds a Swing form for a "set value" ingredient and converts between that form and a
 * SetValueIngredient object. A numeric field holds the value. A grid of check boxes picks which of
 * level, frequency and width are affected, whether each channel takes its value from an advanced
 * parameter instead of the percentage, and whether a running ramp on each channel is cancelled.
 * getPartialIngredient reads the widgets into a new SetValueIngredient, and setPartial writes one
 * back into them. Click handlers keep each channel's advanced-parameter and cancel-ramp boxes
 * enabled only while that channel is selected, and keep cancel-ramp selected whenever the
 * advanced-parameter box is selected.
 */
package com.jalrebex.eroslink;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SetValueIngredientPanel extends IngredientPanel {

    /**
     * Layout for the panel itself: row 0 holds the label, the value field and the Unscaled box,
     * and row 1 holds advancedPanel across all three columns.
     */
    private GridBagLayout layout = new GridBagLayout();
    private JLabel percentageLabel = new JLabel();
    private JTextField valueField = new JTextField();
    private JPanel advancedPanel = new JPanel();
    private JCheckBox intensityCheckBox = new JCheckBox();
    private JCheckBox frequencyCheckBox = new JCheckBox();
    private JCheckBox pulseWidthCheckBox = new JCheckBox();
    /**
     * Layout for advancedPanel, a grid of four columns and three rows. Column 0 holds the row
     * labels, and columns 1, 2 and 3 hold the level, frequency and width boxes for the Affect, Use
     * Adv P and Cancel Ramp rows.
     */
    private GridBagLayout advancedLayout = new GridBagLayout();
    private JLabel affectLabel = new JLabel();
    private JCheckBox unscaledCheckBox = new JCheckBox();
    private JCheckBox cancelIntensityRampCheckBox = new JCheckBox();
    private JLabel useAdvPLabel = new JLabel();
    private JCheckBox intensityUseDepthAdvPCheckBox = new JCheckBox();
    private JCheckBox frequencyUsePeriodAdvPCheckBox = new JCheckBox();
    private JCheckBox pulseWidthUseWidthAdvPCheckBox = new JCheckBox();
    private JCheckBox cancelFrequencyRampCheckBox = new JCheckBox();
    private JCheckBox cancelPulseWidthRampCheckBox = new JCheckBox();
    private JLabel cancelRampLabel = new JLabel();

    /**
     * Any exception thrown while building the widgets is printed and swallowed, so the panel is
     * still created, possibly with only some of its widgets added.
     */
    public SetValueIngredientPanel() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets texts, defaults and listeners first, then places every widget. The defaults select
     * Level only, so only the level row's dependent boxes start enabled, which matches the state
     * the channel handlers would produce.
     */
    void jbInit() throws Exception {
        this.setLayout(layout);

        percentageLabel.setText("Percentage");

        valueField.setToolTipText("The value to set, if not using Adv P, may be fractional");
        valueField.setText("100.0");

        intensityCheckBox.setToolTipText("Set the value of level");
        intensityCheckBox.setSelected(true);
        intensityCheckBox.setText("Level");
        intensityCheckBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                intensityCheckBox_actionPerformed(e);
            }
        });
        frequencyCheckBox.setToolTipText("Set the value of frequency");
        frequencyCheckBox.setText("Frequency");
        frequencyCheckBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                frequencyCheckBox_actionPerformed(e);
            }
        });
        pulseWidthCheckBox.setToolTipText("Set the value of pulse width");
        pulseWidthCheckBox.setText("Width");
        pulseWidthCheckBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                pulseWidthCheckBox_actionPerformed(e);
            }
        });
        advancedPanel.setLayout(advancedLayout);

        affectLabel.setText("Affect:");
        unscaledCheckBox.setToolTipText("Make 0-100 map onto the full legal range of values, or make it match the interactive controls");
        unscaledCheckBox.setText("Unscaled");
        cancelIntensityRampCheckBox.setToolTipText("Cancel any ramp which may be running for level");
        // Cancel Ramp starts selected on every channel, so the rule that a selected Adv P box
        // implies a selected Cancel Ramp box already holds before any click.
        cancelIntensityRampCheckBox.setSelected(true);
        cancelIntensityRampCheckBox.setText("Yes");
        cancelIntensityRampCheckBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                cancelIntensityRampCheckBox_actionPerformed(e);
            }
        });
        useAdvPLabel.setToolTipText("Use advanced parameter instead of percentage");
        useAdvPLabel.setText("Use Adv P:");
        intensityUseDepthAdvPCheckBox.setToolTipText("Use advanced parameter \"depth\" instead of percentage");
        intensityUseDepthAdvPCheckBox.setText("Depth");
        intensityUseDepthAdvPCheckBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                intensityUseDepthAdvPCheckBox_actionPerformed(e);
            }
        });
        // The frequency and width Adv P and Cancel Ramp boxes start disabled because their channel
        // boxes start unselected.
        frequencyUsePeriodAdvPCheckBox.setEnabled(false);
        frequencyUsePeriodAdvPCheckBox.setToolTipText("Use advanced parameter \"period\" instead of percentage");
        frequencyUsePeriodAdvPCheckBox.setText("Period");
        frequencyUsePeriodAdvPCheckBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                frequencyUsePeriodAdvPCheckBox_actionPerformed(e);
            }
        });
        pulseWidthUseWidthAdvPCheckBox.setEnabled(false);
        pulseWidthUseWidthAdvPCheckBox.setToolTipText("Use advanced parameter \"width\" instead of percentage");
        pulseWidthUseWidthAdvPCheckBox.setText("Width");
        pulseWidthUseWidthAdvPCheckBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                pulseWidthUseWidthAdvPCheckBox_actionPerformed(e);
            }
        });
        cancelFrequencyRampCheckBox.setEnabled(false);
        cancelFrequencyRampCheckBox.setToolTipText("Cancel any ramp which may be running for frequency");
        cancelFrequencyRampCheckBox.setSelected(true);
        cancelFrequencyRampCheckBox.setText("Yes");
        cancelFrequencyRampCheckBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                cancelFrequencyRampCheckBox_actionPerformed(e);
            }
        });
        cancelPulseWidthRampCheckBox.setEnabled(false);
        cancelPulseWidthRampCheckBox.setToolTipText("Cancel any ramp which may be running for width");
        cancelPulseWidthRampCheckBox.setSelected(true);
        cancelPulseWidthRampCheckBox.setText("Yes");
        cancelPulseWidthRampCheckBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                cancelPulseWidthRampCheckBox_actionPerformed(e);
            }
        });
        cancelRampLabel.setToolTipText("Cancel any ramp which may be running");
        cancelRampLabel.setText("Cancel Ramp:");
        // The GridBagConstraints arguments are, in order, gridx, gridy, gridwidth, gridheight,
        // weightx, weighty, anchor, fill, insets, ipadx and ipady.
        this.add(percentageLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
        // Only the value field has horizontal weight, so any extra width in the panel goes to it.
        this.add(valueField, new GridBagConstraints(1, 0, 1, 1, 0.2, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 0), 0, 0));
        // A gridwidth of 3 lets the advanced grid span the label, field and Unscaled columns of
        // row 0.
        this.add(advancedPanel, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        advancedPanel.add(intensityCheckBox,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
        advancedPanel.add(frequencyCheckBox,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
        advancedPanel.add(pulseWidthCheckBox,
                new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));
        advancedPanel.add(affectLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        advancedPanel.add(cancelIntensityRampCheckBox,
                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
        advancedPanel.add(useAdvPLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        advancedPanel.add(intensityUseDepthAdvPCheckBox,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
        advancedPanel.add(frequencyUsePeriodAdvPCheckBox,
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
        advancedPanel.add(pulseWidthUseWidthAdvPCheckBox,
                new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));
        // Unscaled sits in row 0, column 2 of the outer panel beside the value field, not inside
        // advancedPanel.
        this.add(unscaledCheckBox,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
        advancedPanel.add(cancelFrequencyRampCheckBox,
                new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
        advancedPanel.add(cancelPulseWidthRampCheckBox,
                new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));
        advancedPanel.add(cancelRampLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Only delegates to the superclass; no widget in this panel uses the models.
     */
    public void setEntryPointModels(EntryPointModels entryPointModels) {
        super.setEntryPointModels(entryPointModels);
    }

    /**
     * Builds a fresh SetValueIngredient from the current widget states on each call and keeps no
     * reference to it. Disabled boxes are still read: with Level unchecked, a disabled but
     * selected level Cancel Ramp box still yields setCancelIntensityRamp(true).
     */
    Ingredient getPartialIngredient() {
        SetValueIngredient answer = new SetValueIngredient();
        double value = 0.0;

        // Double.parseDouble trims surrounding whitespace and accepts fractions, so " 12.5 " gives
        // 12.5. Any text it rejects, such as "" or "50%", falls back to 0.0 instead of failing.
        try {
            value = Double.parseDouble(valueField.getText());
        } catch (NumberFormatException nfe) {
            value = 0.0;
        }
        answer.setValue(value);

        if (intensityCheckBox.isSelected()) {
            answer.setIntensity(true);
        } else {
            answer.setIntensity(false);
        }

        if (frequencyCheckBox.isSelected()) {
            answer.setFrequency(true);
        } else {
            answer.setFrequency(false);
        }

        if (pulseWidthCheckBox.isSelected()) {
            answer.setPulseWidth(true);
        } else {
            answer.setPulseWidth(false);
        }

        // Unscaled maps to the ingredient's full-range flag.
        if (unscaledCheckBox.isSelected()) {
            answer.setFullRange(true);
        } else {
            answer.setFullRange(false);
        }

        if (cancelIntensityRampCheckBox.isSelected()) {
            answer.setCancelIntensityRamp(true);
        } else {
            answer.setCancelIntensityRamp(false);
        }

        if (cancelFrequencyRampCheckBox.isSelected()) {
            answer.setCancelFrequencyRamp(true);
        } else {
            answer.setCancelFrequencyRamp(false);
        }

        if (cancelPulseWidthRampCheckBox.isSelected()) {
            answer.setCancelPulseWidthRamp(true);
        } else {
            answer.setCancelPulseWidthRamp(false);
        }

        // Each channel's Adv P box selects ADVANCED_PARAM as that channel's value source. Leaving
        // it unselected means NATIVE, which is the percentage typed in the value field.
        if (intensityUseDepthAdvPCheckBox.isSelected()) {
            answer.setIntensityValueFrom(ValueFrom.ADVANCED_PARAM);
        } else {
            answer.setIntensityValueFrom(ValueFrom.NATIVE);
        }
        if (frequencyUsePeriodAdvPCheckBox.isSelected()) {
            answer.setFrequencyValueFrom(ValueFrom.ADVANCED_PARAM);
        } else {
            answer.setFrequencyValueFrom(ValueFrom.NATIVE);
        }
        if (pulseWidthUseWidthAdvPCheckBox.isSelected()) {
            answer.setPulseWidthValueFrom(ValueFrom.ADVANCED_PARAM);
        } else {
            answer.setPulseWidthValueFrom(ValueFrom.NATIVE);
        }
        return answer;
    }

    /**
     * Requires a SetValueIngredient, since the cast throws ClassCastException for any other
     * Ingredient. setSelected does not fire ActionEvents, so none of the click handlers run here.
     * Values are copied exactly as stored, even an Adv P box selected while its Cancel Ramp box is
     * clear. The enabled states are therefore recomputed explicitly at the end.
     */
    void setPartial(Ingredient ingredient) {
        SetValueIngredient setValueIngredient = (SetValueIngredient) ingredient;
        // Double.toString writes the value in Java's own format, so 100 shows as "100.0" and a
        // very small value shows in exponent form such as "1.0E-5". parseDouble reads either form
        // back unchanged.
        valueField.setText(Double.toString(setValueIngredient.getValue()));
        intensityCheckBox.setSelected(setValueIngredient.isIntensity());
        frequencyCheckBox.setSelected(setValueIngredient.isFrequency());
        pulseWidthCheckBox.setSelected(setValueIngredient.isPulseWidth());
        unscaledCheckBox.setSelected(setValueIngredient.isFullRange());
        cancelIntensityRampCheckBox.setSelected(setValueIngredient.isCancelIntensityRamp());
        cancelFrequencyRampCheckBox.setSelected(setValueIngredient.isCancelFrequencyRamp());
        cancelPulseWidthRampCheckBox.setSelected(setValueIngredient.isCancelPulseWidthRamp());
        intensityUseDepthAdvPCheckBox.setSelected(setValueIngredient.getIntensityValueFrom() == ValueFrom.ADVANCED_PARAM);
        frequencyUsePeriodAdvPCheckBox.setSelected(setValueIngredient.getFrequencyValueFrom() == ValueFrom.ADVANCED_PARAM);
        pulseWidthUseWidthAdvPCheckBox.setSelected(setValueIngredient.getPulseWidthValueFrom() == ValueFrom.ADVANCED_PARAM);

        // Must follow the setSelected calls above, because each dependent box's enabled state is
        // derived from its channel box's new selection.
        cancelIntensityRampCheckBox.setEnabled(intensityCheckBox.isSelected());
        cancelFrequencyRampCheckBox.setEnabled(frequencyCheckBox.isSelected());
        cancelPulseWidthRampCheckBox.setEnabled(pulseWidthCheckBox.isSelected());
        intensityUseDepthAdvPCheckBox.setEnabled(intensityCheckBox.isSelected());
        frequencyUsePeriodAdvPCheckBox.setEnabled(frequencyCheckBox.isSelected());
        pulseWidthUseWidthAdvPCheckBox.setEnabled(pulseWidthCheckBox.isSelected());
    }

    /**
     * Clearing Cancel Ramp also clears Use Adv P for the same channel; selecting Cancel Ramp
     * changes nothing else. Together with the Adv P handler, this keeps Adv P selected only while
     * Cancel Ramp is selected, as far as user clicks go.
     */
    void cancelIntensityRampCheckBox_actionPerformed(ActionEvent e) {
        if (!cancelIntensityRampCheckBox.isSelected()) {
            if (intensityUseDepthAdvPCheckBox.isSelected()) {
                intensityUseDepthAdvPCheckBox.setSelected(false);
            }
        }
    }

    /**
     * Same rule as the level handler, applied to the frequency pair.
     */
    void cancelFrequencyRampCheckBox_actionPerformed(ActionEvent e) {
        if (!cancelFrequencyRampCheckBox.isSelected()) {
            if (frequencyUsePeriodAdvPCheckBox.isSelected()) {
                frequencyUsePeriodAdvPCheckBox.setSelected(false);
            }
        }
    }

    /**
     * Same rule as the level handler, applied to the width pair.
     */
    void cancelPulseWidthRampCheckBox_actionPerformed(ActionEvent e) {
        if (!cancelPulseWidthRampCheckBox.isSelected()) {
            if (pulseWidthUseWidthAdvPCheckBox.isSelected()) {
                pulseWidthUseWidthAdvPCheckBox.setSelected(false);
            }
        }
    }

    /**
     * Selecting Adv P forces Cancel Ramp on for the same channel; clearing Adv P leaves Cancel
     * Ramp as it is.
     */
    void intensityUseDepthAdvPCheckBox_actionPerformed(ActionEvent e) {
        if (intensityUseDepthAdvPCheckBox.isSelected()) {
            if (!cancelIntensityRampCheckBox.isSelected()) {
                cancelIntensityRampCheckBox.setSelected(true);
            }
        }
    }

    /**
     * Same rule as the level Adv P handler, applied to frequency and period.
     */
    void frequencyUsePeriodAdvPCheckBox_actionPerformed(ActionEvent e) {
        if (frequencyUsePeriodAdvPCheckBox.isSelected()) {
            if (!cancelFrequencyRampCheckBox.isSelected()) {
                cancelFrequencyRampCheckBox.setSelected(true);
            }
        }
    }

    /**
     * Same rule as the level Adv P handler, applied to width.
     */
    void pulseWidthUseWidthAdvPCheckBox_actionPerformed(ActionEvent e) {
        if (pulseWidthUseWidthAdvPCheckBox.isSelected()) {
            if (!cancelPulseWidthRampCheckBox.isSelected()) {
                cancelPulseWidthRampCheckBox.setSelected(true);
            }
        }
    }

    /**
     * Enables or disables the level row's Use Adv P and Cancel Ramp boxes to follow the Level box.
     * Their selection is kept, so re-checking Level restores the earlier choices.
     */
    void intensityCheckBox_actionPerformed(ActionEvent e) {
        intensityUseDepthAdvPCheckBox.setEnabled(intensityCheckBox.isSelected());
        cancelIntensityRampCheckBox.setEnabled(intensityCheckBox.isSelected());
    }

    /**
     * Same enabling rule as Level, for the frequency column.
     */
    void frequencyCheckBox_actionPerformed(ActionEvent e) {
        frequencyUsePeriodAdvPCheckBox.setEnabled(frequencyCheckBox.isSelected());
        cancelFrequencyRampCheckBox.setEnabled(frequencyCheckBox.isSelected());
    }

    /**
     * Same enabling rule as Level, for the width column.
     */
    void pulseWidthCheckBox_actionPerformed(ActionEvent e) {
        pulseWidthUseWidthAdvPCheckBox.setEnabled(pulseWidthCheckBox.isSelected());
        cancelPulseWidthRampCheckBox.setEnabled(pulseWidthCheckBox.isSelected());
    }
}
