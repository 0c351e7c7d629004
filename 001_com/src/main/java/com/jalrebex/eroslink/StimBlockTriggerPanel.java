package com.jalrebex.eroslink;

import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.ListModel;

/**
 * SKELETON: edits one Trigger in StimBlockTriggerFrame.
 */
public class StimBlockTriggerPanel extends JPanel {
    public StimBlockTriggerPanel() {
    }

    public void addOkActionListener(ActionListener l) {
    }

    public void setTriggerModel(ListModel model) {
    }

    public void setParameterSetModel(ListModel model) {
    }

    public void setFromTrigger(Trigger t) {
    }

    public String getTriggerName() {
        return null;
    }

    public boolean isChannelsChange() {
        return false;
    }

    public boolean isAffectChannelA() {
        return false;
    }

    public boolean isAffectChannelB() {
        return false;
    }

    public boolean isChainTrigger() {
        return false;
    }

    public String getChainTriggerName() {
        return null;
    }

    public int getMultiAMin() {
        return 0;
    }

    public boolean isMultiAMinChange() {
        return false;
    }

    public int getMultiAMax() {
        return 0;
    }

    public boolean isMultiAMaxChange() {
        return false;
    }

    public int getRandomMin() {
        return 0;
    }

    public boolean isRandomMinChange() {
        return false;
    }

    public int getRandomMax() {
        return 0;
    }

    public boolean isRandomMaxChange() {
        return false;
    }

    public StimBlockTriggerElementPanel getIntensityRampPanel() {
        return null;
    }

    public StimBlockTriggerElementPanel getIntensityModPanel() {
        return null;
    }

    public StimBlockTriggerElementPanel getFreqRampPanel() {
        return null;
    }

    public StimBlockTriggerElementPanel getWidthRampPanel() {
        return null;
    }

    public boolean isOutputChange() {
        return false;
    }

    public boolean isOutputEnable() {
        return false;
    }

    public boolean isOutputPositive() {
        return false;
    }

    public boolean isOutputNegative() {
        return false;
    }

    public boolean isOutputAlternate() {
        return false;
    }

    public boolean isOutputInvert() {
        return false;
    }

    public boolean isOutputAudioGate() {
        return false;
    }

    public String getTimeLimitExecuteTriggerName() {
        return null;
    }

    public Value getTimeLimitTime() {
        return null;
    }

    public byte getTimeLimitUnitMask() {
        return 0;
    }

    public boolean isTimeLimitUnitChange() {
        return false;
    }

    public boolean isTimeLimitExecuteTriggerChange() {
        return false;
    }

    public boolean isGateUnitChange() {
        return false;
    }

    public byte getGateUnitMask() {
        return 0;
    }

    public boolean isGateOnFromChange() {
        return false;
    }

    public byte getGateOnFromActionMask() {
        return 0;
    }

    public boolean isGateOnAlways() {
        return false;
    }

    public Value getGateOnTime() {
        return null;
    }

    public boolean isGateOffFromChange() {
        return false;
    }

    public byte getGateOffFromActionMask() {
        return 0;
    }

    public boolean isGateOffAlways() {
        return false;
    }

    public Value getGateOffTime() {
        return null;
    }

    public boolean isSuggestedEntryPoint() {
        return false;
    }

    public boolean isControlFlagChange() {
        return false;
    }

    public byte getControlFlagMask() {
        return 0;
    }

    public boolean isExtTriggerEnableChange() {
        return false;
    }

    public boolean isExtTriggerEnable() {
        return false;
    }

    public boolean isExtTriggerChange() {
        return false;
    }

    public String getExtTriggerName() {
        return null;
    }
}
