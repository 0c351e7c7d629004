package com.jalrebex.eroslink;

import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * SKELETON: edits one ParameterSet in StimBlockFrame.
 */
public class StimBlockPanel extends JPanel {
    public StimBlockPanel() {
    }

    public void addOkActionListener(ActionListener l) {
    }

    public void setFromParameterSet(ParameterSet p) {
    }

    public String getParameterSetName() {
        return null;
    }

    public Value getInitialValue() {
        return new Value();
    }

    public Value getMinValue() {
        return new Value();
    }

    public Value getMaxValue() {
        return new Value();
    }

    public Value getIncDecValue() {
        return new Value();
    }

    public Value getTimerTime() {
        return new Value();
    }

    public boolean isValueChange() {
        return false;
    }

    public boolean isRateChange() {
        return false;
    }

    public boolean isTimerChangeUnit() {
        return false;
    }

    public byte getValueActionMask() {
        return 0;
    }

    public byte getRateActionMask() {
        return 0;
    }

    public byte getTimerUnitMask() {
        return 0;
    }
}
