/*
 * Maps one ParameterSet onto a grid of check boxes, fields and combos, and back again.
 * setFromParameterSet writes the set's name, values, flags and masks into the widgets, unpacking
 * the value and rate action bytes into a source index and an invert box. The getters read the
 * widgets back one property at a time and repack the same bytes. The caller uses the OK listener
 * to decide when to read them. The static helpers place, readInt, readValue and showValue are also
 * called by StimBlockTriggerPanel and MultiARampIngredientPanel.
 */
package com.jalrebex.eroslink;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits one ParameterSet in StimBlockFrame. Each getter reads its widget; the Value getters build
 * a new Value on every call, because ParameterSet.set keeps the references it is given.
 */
public class StimBlockPanel extends JPanel {
    /** Combo texts of the four sources; the index is the value or rate source code. */
    static final String[] SOURCES = {"native", "advanced parameter", "multi adjust", "other channel"};
    /** Combo texts of the four time units; the index is the unit code (off, 4 ms, 32 ms, 1 s). */
    static final String[] UNITS = {"off", "4 ms", "32 ms", "1 s"};

    /**
     * Returned as typed by getParameterSetName, without trimming.
     */
    private JTextField nameField = new JTextField(12);
    /**
     * Each value row pairs a change box with a number field; the box becomes the Value's change
     * flag and the field becomes its number.
     */
    private JCheckBox initialChangeCheck = new JCheckBox("initial value");
    private JTextField initialField = new JTextField(5);
    private JCheckBox minChangeCheck = new JCheckBox("min value");
    private JTextField minField = new JTextField(5);
    private JCheckBox maxChangeCheck = new JCheckBox("max value");
    private JTextField maxField = new JTextField(5);
    private JCheckBox incDecChangeCheck = new JCheckBox("step");
    private JTextField incDecField = new JTextField(5);
    private JCheckBox valueChangeCheck = new JCheckBox("value from");
    /**
     * Value and rate use separate combos over the same texts, so each keeps its own selection.
     */
    private JComboBox valueSourceCombo = new JComboBox(SOURCES);
    private JCheckBox valueInvertCheck = new JCheckBox("invert");
    private JCheckBox rateChangeCheck = new JCheckBox("rate from");
    private JComboBox rateSourceCombo = new JComboBox(SOURCES);
    private JCheckBox rateInvertCheck = new JCheckBox("invert");
    private JCheckBox timerChangeCheck = new JCheckBox("timer");
    private JTextField timerField = new JTextField(5);
    private JCheckBox timerUnitChangeCheck = new JCheckBox("timer unit");
    private JComboBox timerUnitCombo = new JComboBox(UNITS);
    private JButton okButton = new JButton("OK");

    /**
     * Rows 0 to 9 of one grid: labels or change boxes in column 0, inputs in column 1, invert
     * boxes in column 2.
     */
    public StimBlockPanel() {
        setLayout(new GridBagLayout());
        place(this, new JLabel("name"), 0, 0);
        place(this, nameField, 1, 0);
        place(this, initialChangeCheck, 0, 1);
        place(this, initialField, 1, 1);
        place(this, minChangeCheck, 0, 2);
        place(this, minField, 1, 2);
        place(this, maxChangeCheck, 0, 3);
        place(this, maxField, 1, 3);
        place(this, incDecChangeCheck, 0, 4);
        place(this, incDecField, 1, 4);
        place(this, valueChangeCheck, 0, 5);
        place(this, valueSourceCombo, 1, 5);
        place(this, valueInvertCheck, 2, 5);
        place(this, rateChangeCheck, 0, 6);
        place(this, rateSourceCombo, 1, 6);
        place(this, rateInvertCheck, 2, 6);
        place(this, timerChangeCheck, 0, 7);
        place(this, timerField, 1, 7);
        place(this, timerUnitChangeCheck, 0, 8);
        place(this, timerUnitCombo, 1, 8);
        place(this, okButton, 1, 9);
    }

    /** Adds c to a GridBagLayout panel at column x, row y, left-aligned. */
    static void place(JPanel panel, Component c, int x, int y) {
        // Both weights are 0, so cells keep their preferred size; when the panel is larger,
        // GridBagLayout centres the whole grid instead of stretching the cells.
        panel.add(c, new GridBagConstraints(x, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(1, 2, 1, 2), 0, 0));
    }

    /** Text that is not a number reads as 0. */
    static int readInt(JTextField field) {
        // Trimming lets " 12 " read as 12; text too large for an int, such as "99999999999", also
        // throws NumberFormatException and so reads as 0.
        try {
            return Integer.parseInt(field.getText().trim());
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    static Value readValue(JCheckBox changeCheck, JTextField field) {
        // A fresh Value on every call; the change flag comes from the box, independently of the
        // number.
        Value v = new Value(readInt(field));
        v.setChange(changeCheck.isSelected());
        return v;
    }

    static void showValue(Value v, JCheckBox changeCheck, JTextField field) {
        // Inverse of readValue: the flag sets the box and the number is written in decimal, so a
        // round trip keeps both.
        changeCheck.setSelected(v.isChange());
        field.setText(Integer.toString(v.getValue()));
    }

    public void addOkActionListener(ActionListener l) {
        okButton.addActionListener(l);
    }

    public void setFromParameterSet(ParameterSet p) {
        nameField.setText(p.getName());
        showValue(p.getInitialValue(), initialChangeCheck, initialField);
        showValue(p.getMinValue(), minChangeCheck, minField);
        showValue(p.getMaxValue(), maxChangeCheck, maxField);
        showValue(p.getIncDecValue(), incDecChangeCheck, incDecField);
        showValue(p.getTimerTime(), timerChangeCheck, timerField);
        valueChangeCheck.setSelected(p.isValueChange());
        // Bits 2 to 3 hold the source: a mask of 0x08 gives (0x08 & 0x0C) >> 2 = 2, which is multi
        // adjust. All other bits are ignored here.
        valueSourceCombo.setSelectedIndex((p.getValueActionMask() & 0x0C) >> 2);
        valueInvertCheck.setSelected((p.getValueActionMask() & ParameterSet.VALUE_INVERT_MASK) != 0);
        rateChangeCheck.setSelected(p.isRateChange());
        // Masking with 0x60 before the shift also strips the sign extension of a negative byte:
        // (byte) 0xE0 is -32, -32 & 0x60 is 0x60, and 0x60 >> 5 is 3, which is other channel.
        rateSourceCombo.setSelectedIndex((p.getRateActionMask() & 0x60) >> 5);
        rateInvertCheck.setSelected((p.getRateActionMask() & ParameterSet.RATE_INVERT_MASK) != 0);
        timerUnitChangeCheck.setSelected(p.isTimerChangeUnit());
        // The masked unit must lie between 0 and 3, the combo's range, or setSelectedIndex throws
        // IllegalArgumentException.
        timerUnitCombo.setSelectedIndex(p.getTimerUnitMask() & ParameterSet.TIMER_ALLBITS_MASK);
    }

    public String getParameterSetName() {
        return nameField.getText();
    }

    public Value getInitialValue() {
        return readValue(initialChangeCheck, initialField);
    }

    public Value getMinValue() {
        return readValue(minChangeCheck, minField);
    }

    public Value getMaxValue() {
        return readValue(maxChangeCheck, maxField);
    }

    public Value getIncDecValue() {
        return readValue(incDecChangeCheck, incDecField);
    }

    public Value getTimerTime() {
        return readValue(timerChangeCheck, timerField);
    }

    public boolean isValueChange() {
        return valueChangeCheck.isSelected();
    }

    public boolean isRateChange() {
        return rateChangeCheck.isSelected();
    }

    public boolean isTimerChangeUnit() {
        return timerUnitChangeCheck.isSelected();
    }

    /** Source code in bits 2 to 3, invert in bit 4. */
    public byte getValueActionMask() {
        // Index 3 with invert off gives 3 << 2 = 12, that is 0x0C, exactly the bits
        // setFromParameterSet masks.
        return (byte) ((valueSourceCombo.getSelectedIndex() << 2)
                | (valueInvertCheck.isSelected() ? ParameterSet.VALUE_INVERT_MASK : 0));
    }

    /** Source code in bits 5 to 6, invert in bit 7. */
    public byte getRateActionMask() {
        // Index 3 gives 3 << 5 = 96. With the invert bit above that, the int can pass 127 and the
        // byte cast wraps it negative, which is why setFromParameterSet masks before shifting.
        return (byte) ((rateSourceCombo.getSelectedIndex() << 5)
                | (rateInvertCheck.isSelected() ? ParameterSet.RATE_INVERT_MASK : 0));
    }

    public byte getTimerUnitMask() {
        // The index is the unit code itself, 0 to 3, with no shift.
        return (byte) timerUnitCombo.getSelectedIndex();
    }
}
