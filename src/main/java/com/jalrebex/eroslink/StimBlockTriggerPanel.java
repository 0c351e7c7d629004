/*
 * Lays out a Trigger's settings in three columns and copies values between a Trigger and the
 * widgets. setTriggerModel and setParameterSetModel pass the shared lists to the trigger-name
 * combos and the four element panels. setFromTrigger then writes each Trigger property into its
 * widget, finding referenced triggers by name. The getters read the widgets back one property at a
 * time and return names, not Trigger objects, for references. Packed bytes such as gate sources
 * and time units become combo indexes on the way in and are rebuilt from those indexes on the way
 * out.
 */
package com.jalrebex.eroslink;

import java.awt.FlowLayout;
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
import javax.swing.ListModel;
import javax.swing.border.TitledBorder;

/**
 * Edits one Trigger in StimBlockTriggerFrame. Set both models before setFromTrigger: the trigger
 * combos and the four element panels pick their entries by name from them. Each getter reads its
 * widget; the Value getters build a new Value on every call.
 */
public class StimBlockTriggerPanel extends JPanel {
    /**
     * The index of each text is the gate-on source; getGateOnFromActionMask shifts it left 5, so
     * timer, effect and multi adjust become 0, 32 and 64.
     */
    private static final String[] GATE_ON_FROM = {"timer", "effect", "multi adjust"};
    /**
     * Same scheme for gate-off with a shift of 2, so timer, tempo and multi adjust become 0, 4 and
     * 8.
     */
    private static final String[] GATE_OFF_FROM = {"timer", "tempo", "multi adjust"};
    private static final String[] CONTROL_FLAGS = {"normal", "allow overlap", "phase"};
    /**
     * Parallel to CONTROL_FLAGS: the text at index i stands for the mask at index i, so both
     * arrays must keep the same length and order.
     */
    private static final byte[] CONTROL_FLAG_MASKS = {Trigger.CONTROLFLAG_NORMAL_MASK,
        Trigger.CONTROLFLAG_ALLOW_OVERLAP_MASK, Trigger.CONTROLFLAG_PHASE_MASK};

    private JTextField nameField = new JTextField(12);
    private JCheckBox suggestedEntryPointCheck = new JCheckBox("suggested entry point");
    private JCheckBox channelsChangeCheck = new JCheckBox("change channels:");
    private JCheckBox channelACheck = new JCheckBox("A");
    private JCheckBox channelBCheck = new JCheckBox("B");
    private JCheckBox chainCheck = new JCheckBox("chain to");
    /**
     * Empty until setTriggerModel; its items are Trigger objects, not names, and selectTrigger and
     * selectedTriggerName cast them back.
     */
    private JComboBox chainCombo = triggerCombo();
    private JCheckBox multiAMinChangeCheck = new JCheckBox("multi adjust min");
    private JTextField multiAMinField = new JTextField(5);
    private JCheckBox multiAMaxChangeCheck = new JCheckBox("multi adjust max");
    private JTextField multiAMaxField = new JTextField(5);
    private JCheckBox randomMinChangeCheck = new JCheckBox("random min");
    private JTextField randomMinField = new JTextField(5);
    private JCheckBox randomMaxChangeCheck = new JCheckBox("random max");
    private JTextField randomMaxField = new JTextField(5);
    private JCheckBox outputChangeCheck = new JCheckBox("change:");
    private JCheckBox outputEnableCheck = new JCheckBox("enable");
    private JCheckBox outputPositiveCheck = new JCheckBox("positive");
    private JCheckBox outputNegativeCheck = new JCheckBox("negative");
    private JCheckBox outputAlternateCheck = new JCheckBox("alternate");
    private JCheckBox outputInvertCheck = new JCheckBox("invert");
    private JCheckBox outputAudioGateCheck = new JCheckBox("audio gate");
    private JCheckBox timeLimitTimeCheck = new JCheckBox("time");
    private JTextField timeLimitTimeField = new JTextField(5);
    private JCheckBox timeLimitUnitChangeCheck = new JCheckBox("unit");
    /**
     * A separate combo over the same unit texts as StimBlockPanel; its index is the unit code.
     */
    private JComboBox timeLimitUnitCombo = new JComboBox(StimBlockPanel.UNITS);
    private JCheckBox timeLimitExecuteChangeCheck = new JCheckBox("then execute");
    private JComboBox timeLimitExecuteCombo = triggerCombo();
    private JCheckBox gateUnitChangeCheck = new JCheckBox("unit");
    private JComboBox gateUnitCombo = new JComboBox(StimBlockPanel.UNITS);
    private JCheckBox gateOnFromChangeCheck = new JCheckBox("on from");
    private JComboBox gateOnFromCombo = new JComboBox(GATE_ON_FROM);
    private JCheckBox gateOnAlwaysCheck = new JCheckBox("always on");
    private JCheckBox gateOnTimeCheck = new JCheckBox("on time");
    private JTextField gateOnTimeField = new JTextField(5);
    private JCheckBox gateOffFromChangeCheck = new JCheckBox("off from");
    private JComboBox gateOffFromCombo = new JComboBox(GATE_OFF_FROM);
    private JCheckBox gateOffAlwaysCheck = new JCheckBox("always off");
    private JCheckBox gateOffTimeCheck = new JCheckBox("off time");
    private JTextField gateOffTimeField = new JTextField(5);
    private JCheckBox controlFlagChangeCheck = new JCheckBox("control flag");
    private JComboBox controlFlagCombo = new JComboBox(CONTROL_FLAGS);
    private JCheckBox extTriggerEnableChangeCheck = new JCheckBox("change external trigger:");
    private JCheckBox extTriggerEnableCheck = new JCheckBox("enable");
    private JCheckBox extTriggerChangeCheck = new JCheckBox("external trigger runs");
    private JComboBox extTriggerCombo = triggerCombo();
    /**
     * Each element panel receives the same trigger and parameter-set models, and in setFromTrigger
     * its own part of the Trigger.
     */
    private StimBlockTriggerElementPanel intensityRampPanel = new StimBlockTriggerElementPanel();
    private StimBlockTriggerElementPanel intensityModPanel = new StimBlockTriggerElementPanel();
    private StimBlockTriggerElementPanel freqRampPanel = new StimBlockTriggerElementPanel();
    private StimBlockTriggerElementPanel widthRampPanel = new StimBlockTriggerElementPanel();
    private JButton okButton = new JButton("OK");
    /** Three columns of groups, each packed to the top. */
    private JPanel[] columns = {new JPanel(new GridBagLayout()), new JPanel(new GridBagLayout()),
        new JPanel(new GridBagLayout())};

    public StimBlockTriggerPanel() {
        setLayout(new GridBagLayout());
        // The columns go in first; group then adds each titled group into a column, stacked by the
        // row it is given.
        for (int i = 0; i < columns.length; i++) {
            add(columns[i], cell(i, 0));
        }
        // Column 0 receives Trigger, Ranges, Output and Control in rows 0 to 3; column 1 receives
        // Time Limit and Gate.
        JPanel p = group("Trigger", 0, 0);
        StimBlockPanel.place(p, new JLabel("name"), 0, 0);
        StimBlockPanel.place(p, nameField, 1, 0);
        StimBlockPanel.place(p, suggestedEntryPointCheck, 1, 1);
        StimBlockPanel.place(p, channelsChangeCheck, 0, 2);
        JPanel channels = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        channels.add(channelACheck);
        channels.add(channelBCheck);
        StimBlockPanel.place(p, channels, 1, 2);
        StimBlockPanel.place(p, chainCheck, 0, 3);
        StimBlockPanel.place(p, chainCombo, 1, 3);
        p = group("Ranges", 0, 1);
        StimBlockPanel.place(p, multiAMinChangeCheck, 0, 0);
        StimBlockPanel.place(p, multiAMinField, 1, 0);
        StimBlockPanel.place(p, multiAMaxChangeCheck, 0, 1);
        StimBlockPanel.place(p, multiAMaxField, 1, 1);
        StimBlockPanel.place(p, randomMinChangeCheck, 0, 2);
        StimBlockPanel.place(p, randomMinField, 1, 2);
        StimBlockPanel.place(p, randomMaxChangeCheck, 0, 3);
        StimBlockPanel.place(p, randomMaxField, 1, 3);
        p = group("Output", 0, 2);
        StimBlockPanel.place(p, outputChangeCheck, 0, 0);
        StimBlockPanel.place(p, outputEnableCheck, 1, 0);
        StimBlockPanel.place(p, outputPositiveCheck, 2, 0);
        StimBlockPanel.place(p, outputNegativeCheck, 3, 0);
        StimBlockPanel.place(p, outputAlternateCheck, 1, 1);
        StimBlockPanel.place(p, outputInvertCheck, 2, 1);
        StimBlockPanel.place(p, outputAudioGateCheck, 3, 1);
        p = group("Control", 0, 3);
        StimBlockPanel.place(p, controlFlagChangeCheck, 0, 0);
        StimBlockPanel.place(p, controlFlagCombo, 1, 0);
        StimBlockPanel.place(p, extTriggerEnableChangeCheck, 0, 1);
        StimBlockPanel.place(p, extTriggerEnableCheck, 1, 1);
        StimBlockPanel.place(p, extTriggerChangeCheck, 0, 2);
        StimBlockPanel.place(p, extTriggerCombo, 1, 2);
        p = group("Time Limit", 1, 0);
        StimBlockPanel.place(p, timeLimitTimeCheck, 0, 0);
        StimBlockPanel.place(p, timeLimitTimeField, 1, 0);
        StimBlockPanel.place(p, timeLimitUnitChangeCheck, 0, 1);
        StimBlockPanel.place(p, timeLimitUnitCombo, 1, 1);
        StimBlockPanel.place(p, timeLimitExecuteChangeCheck, 0, 2);
        StimBlockPanel.place(p, timeLimitExecuteCombo, 1, 2);
        p = group("Gate", 1, 1);
        StimBlockPanel.place(p, gateUnitChangeCheck, 0, 0);
        StimBlockPanel.place(p, gateUnitCombo, 1, 0);
        StimBlockPanel.place(p, gateOnFromChangeCheck, 0, 1);
        StimBlockPanel.place(p, gateOnFromCombo, 1, 1);
        StimBlockPanel.place(p, gateOnAlwaysCheck, 2, 1);
        StimBlockPanel.place(p, gateOnTimeCheck, 0, 2);
        StimBlockPanel.place(p, gateOnTimeField, 1, 2);
        StimBlockPanel.place(p, gateOffFromChangeCheck, 0, 3);
        StimBlockPanel.place(p, gateOffFromCombo, 1, 3);
        StimBlockPanel.place(p, gateOffAlwaysCheck, 2, 3);
        StimBlockPanel.place(p, gateOffTimeCheck, 0, 4);
        StimBlockPanel.place(p, gateOffTimeField, 1, 4);
        intensityRampPanel.setTitle("Intensity Ramp");
        intensityModPanel.setTitle("Intensity Mod");
        freqRampPanel.setTitle("Frequency Ramp");
        widthRampPanel.setTitle("Width Ramp");
        // The element panels are added directly rather than through group, since they are titled
        // through their own setTitle just above.
        columns[2].add(intensityRampPanel, cell(0, 0));
        columns[2].add(intensityModPanel, cell(0, 1));
        columns[2].add(freqRampPanel, cell(0, 2));
        columns[2].add(widthRampPanel, cell(0, 3));
        // Row 1 spans all three columns, so the button sits centred beneath them.
        add(okButton, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(4, 0, 4, 0), 0, 0));
    }

    private static GridBagConstraints cell(int x, int y) {
        // Weight x 1.0 shares extra width evenly and stretches each cell across; weight y 0.0 with
        // NORTH anchoring keeps a shorter column at the top of its row instead of centred.
        return new GridBagConstraints(x, y, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
    }

    /** A titled group placed in column x, row y. */
    private JPanel group(String title, int x, int y) {
        // Each group is its own grid, so coordinates passed to place inside it are local to the
        // group.
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(new TitledBorder(title));
        columns[x].add(p, cell(0, y));
        return p;
    }

    /** A combo wide enough for a trigger name before its model arrives. */
    private static JComboBox triggerCombo() {
        JComboBox combo = new JComboBox();
        // The prototype sets the preferred width from this string instead of from the items, so
        // the layout does not change when the model arrives or names change.
        combo.setPrototypeDisplayValue("a trigger name");
        return combo;
    }

    public void addOkActionListener(ActionListener l) {
        okButton.addActionListener(l);
    }

    public void setTriggerModel(ListModel model) {
        // Each combo gets its own wrapper over the same list. A ComboBoxModel carries the selected
        // item, so one shared wrapper would make the three selections move together.
        chainCombo.setModel(new ReferenceComboBoxModel(model));
        timeLimitExecuteCombo.setModel(new ReferenceComboBoxModel(model));
        extTriggerCombo.setModel(new ReferenceComboBoxModel(model));
        intensityRampPanel.setTriggerModel(model);
        intensityModPanel.setTriggerModel(model);
        freqRampPanel.setTriggerModel(model);
        widthRampPanel.setTriggerModel(model);
    }

    public void setParameterSetModel(ListModel model) {
        // Parameter sets are used only by the element panels; no combo in this class lists them.
        intensityRampPanel.setParameterSetModel(model);
        intensityModPanel.setParameterSetModel(model);
        freqRampPanel.setParameterSetModel(model);
        widthRampPanel.setParameterSetModel(model);
    }

    /** Selects the Trigger of that name, or nothing when the name is null or not in the list. */
    private static void selectTrigger(JComboBox combo, String name) {
        // The loop test also checks name, so a null name skips the search entirely. Names are
        // compared with equals, and if two triggers share a name the first one wins. Every item
        // must be a Trigger, or the cast throws.
        Trigger found = null;
        for (int i = 0; i < combo.getItemCount() && name != null; i++) {
            Trigger t = (Trigger) combo.getItemAt(i);
            if (name.equals(t.getName())) {
                found = t;
                break;
            }
        }
        // When found stays null, the combo shows no trigger, and selectedTriggerName later reads
        // that back as null.
        combo.getModel().setSelectedItem(found);
    }

    private static String selectedTriggerName(JComboBox combo) {
        // A null selection yields a null name, so a cleared combo round-trips as no reference.
        Trigger t = (Trigger) combo.getModel().getSelectedItem();
        return t == null ? null : t.getName();
    }

    /**
     * Both models must be set first; with an empty combo selectTrigger finds nothing and leaves
     * the reference unselected.
     */
    public void setFromTrigger(Trigger t) {
        nameField.setText(t.getName());
        suggestedEntryPointCheck.setSelected(t.isSuggestedEntryPoint());
        channelsChangeCheck.setSelected(t.isChannelsChange());
        channelACheck.setSelected(t.isAffectChannelA());
        channelBCheck.setSelected(t.isAffectChannelB());
        chainCheck.setSelected(t.isChainTrigger());
        selectTrigger(chainCombo, t.getChainTriggerName());
        multiAMinChangeCheck.setSelected(t.isMultiAMinChange());
        // The Ranges fields hold plain ints whose change flags are separate Trigger properties,
        // unlike the Value rows below, which carry their own flag.
        multiAMinField.setText(Integer.toString(t.getMultiAMin()));
        multiAMaxChangeCheck.setSelected(t.isMultiAMaxChange());
        multiAMaxField.setText(Integer.toString(t.getMultiAMax()));
        randomMinChangeCheck.setSelected(t.isRandomMinChange());
        randomMinField.setText(Integer.toString(t.getRandomMin()));
        randomMaxChangeCheck.setSelected(t.isRandomMaxChange());
        randomMaxField.setText(Integer.toString(t.getRandomMax()));
        outputChangeCheck.setSelected(t.isOutputChange());
        outputEnableCheck.setSelected(t.isOutputEnable());
        outputPositiveCheck.setSelected(t.isOutputPositive());
        outputNegativeCheck.setSelected(t.isOutputNegative());
        outputAlternateCheck.setSelected(t.isOutputAlternate());
        outputInvertCheck.setSelected(t.isOutputInvert());
        outputAudioGateCheck.setSelected(t.isOutputAudioGate());
        // The Value supplies both the number and its change flag, so showValue sets the time box
        // and field together.
        StimBlockPanel.showValue(t.getTimeLimitTime(), timeLimitTimeCheck, timeLimitTimeField);
        timeLimitUnitChangeCheck.setSelected(t.isTimeLimitUnitChange());
        // The masked unit must be 0 to 3 to fit the UNITS combo, or setSelectedIndex throws
        // IllegalArgumentException; the gate unit below follows the same rule.
        timeLimitUnitCombo.setSelectedIndex(t.getTimeLimitUnitMask() & Trigger.TIMELIMIT_ALLBITS_MASK);
        timeLimitExecuteChangeCheck.setSelected(t.isTimeLimitExecuteTriggerChange());
        selectTrigger(timeLimitExecuteCombo, t.getTimeLimitExecuteTriggerName());
        gateUnitChangeCheck.setSelected(t.isGateUnitChange());
        gateUnitCombo.setSelectedIndex(t.getGateUnitMask() & Trigger.GATE_TIME_ALLBITS_MASK);
        gateOnFromChangeCheck.setSelected(t.isGateOnFromChange());
        // Inverse of getGateOnFromActionMask: the masked source bits shift down by 5, so 64 gives
        // 64 >> 5 = 2, which is multi adjust.
        gateOnFromCombo.setSelectedIndex((t.getGateOnFromActionMask() & Trigger.GATE_ON_ALLBITS_MASK) >> 5);
        gateOnAlwaysCheck.setSelected(t.isGateOnAlways());
        StimBlockPanel.showValue(t.getGateOnTime(), gateOnTimeCheck, gateOnTimeField);
        gateOffFromChangeCheck.setSelected(t.isGateOffFromChange());
        // Inverse of getGateOffFromActionMask with a shift of 2: 8 gives 2 (multi adjust) and 4
        // gives 1 (tempo).
        gateOffFromCombo.setSelectedIndex((t.getGateOffFromActionMask() & Trigger.GATE_OFF_ALLBITS_MASK) >> 2);
        gateOffAlwaysCheck.setSelected(t.isGateOffAlways());
        StimBlockPanel.showValue(t.getGateOffTime(), gateOffTimeCheck, gateOffTimeField);
        controlFlagChangeCheck.setSelected(t.isControlFlagChange());
        // The flag must equal one mask exactly; when none matches, no index is set and the combo
        // keeps what it showed before, either the previous trigger's flag or normal at first.
        for (int i = 0; i < CONTROL_FLAG_MASKS.length; i++) {
            if (CONTROL_FLAG_MASKS[i] == t.getControlFlagMask()) {
                controlFlagCombo.setSelectedIndex(i);
            }
        }
        extTriggerEnableChangeCheck.setSelected(t.isExtTriggerEnableChange());
        extTriggerEnableCheck.setSelected(t.isExtTriggerEnable());
        extTriggerChangeCheck.setSelected(t.isExtTriggerChange());
        selectTrigger(extTriggerCombo, t.getExtTriggerName());
        // Each element panel fills itself from its own part of the Trigger.
        intensityRampPanel.setFromTriggerParameterSet(t.getIntensityRamp());
        intensityModPanel.setFromTriggerParameterSet(t.getIntensityMod());
        freqRampPanel.setFromTriggerParameterSet(t.getFreqRamp());
        widthRampPanel.setFromTriggerParameterSet(t.getWidthRamp());
    }

    /**
     * Returned as typed; nothing here trims the name or checks it for emptiness or duplicates.
     */
    public String getTriggerName() {
        return nameField.getText();
    }

    public boolean isChannelsChange() {
        return channelsChangeCheck.isSelected();
    }

    public boolean isAffectChannelA() {
        return channelACheck.isSelected();
    }

    public boolean isAffectChannelB() {
        return channelBCheck.isSelected();
    }

    public boolean isChainTrigger() {
        return chainCheck.isSelected();
    }

    public String getChainTriggerName() {
        // null when no trigger is selected, even if the chain box is checked.
        return selectedTriggerName(chainCombo);
    }

    public int getMultiAMin() {
        // Text that is not an int reads as 0, so a bad entry is stored as zero; the other Ranges
        // getters follow the same rule.
        return StimBlockPanel.readInt(multiAMinField);
    }

    public boolean isMultiAMinChange() {
        return multiAMinChangeCheck.isSelected();
    }

    public int getMultiAMax() {
        return StimBlockPanel.readInt(multiAMaxField);
    }

    public boolean isMultiAMaxChange() {
        return multiAMaxChangeCheck.isSelected();
    }

    public int getRandomMin() {
        return StimBlockPanel.readInt(randomMinField);
    }

    public boolean isRandomMinChange() {
        return randomMinChangeCheck.isSelected();
    }

    public int getRandomMax() {
        return StimBlockPanel.readInt(randomMaxField);
    }

    public boolean isRandomMaxChange() {
        return randomMaxChangeCheck.isSelected();
    }

    /**
     * The element panels are handed out whole, and callers read their settings through them, since
     * this class has no getters for those parts.
     */
    public StimBlockTriggerElementPanel getIntensityRampPanel() {
        return intensityRampPanel;
    }

    public StimBlockTriggerElementPanel getIntensityModPanel() {
        return intensityModPanel;
    }

    public StimBlockTriggerElementPanel getFreqRampPanel() {
        return freqRampPanel;
    }

    public StimBlockTriggerElementPanel getWidthRampPanel() {
        return widthRampPanel;
    }

    public boolean isOutputChange() {
        return outputChangeCheck.isSelected();
    }

    public boolean isOutputEnable() {
        return outputEnableCheck.isSelected();
    }

    public boolean isOutputPositive() {
        return outputPositiveCheck.isSelected();
    }

    public boolean isOutputNegative() {
        return outputNegativeCheck.isSelected();
    }

    public boolean isOutputAlternate() {
        return outputAlternateCheck.isSelected();
    }

    public boolean isOutputInvert() {
        return outputInvertCheck.isSelected();
    }

    public boolean isOutputAudioGate() {
        return outputAudioGateCheck.isSelected();
    }

    public String getTimeLimitExecuteTriggerName() {
        // Same rule as the chain name: null when the combo has no selection.
        return selectedTriggerName(timeLimitExecuteCombo);
    }

    public Value getTimeLimitTime() {
        // A new Value on each call, with the time box as its change flag; the gate on and off
        // times are built the same way.
        return StimBlockPanel.readValue(timeLimitTimeCheck, timeLimitTimeField);
    }

    public byte getTimeLimitUnitMask() {
        // The index is the unit code 0 to 3 with no shift; setFromTrigger reads it back after
        // masking.
        return (byte) timeLimitUnitCombo.getSelectedIndex();
    }

    public boolean isTimeLimitUnitChange() {
        return timeLimitUnitChangeCheck.isSelected();
    }

    public boolean isTimeLimitExecuteTriggerChange() {
        return timeLimitExecuteChangeCheck.isSelected();
    }

    public boolean isGateUnitChange() {
        return gateUnitChangeCheck.isSelected();
    }

    public byte getGateUnitMask() {
        return (byte) gateUnitCombo.getSelectedIndex();
    }

    public boolean isGateOnFromChange() {
        return gateOnFromChangeCheck.isSelected();
    }

    /** Timer 0, effect 32, multi adjust 64. */
    public byte getGateOnFromActionMask() {
        // Index 2 shifted left 5 is 64, which still fits in a byte.
        return (byte) (gateOnFromCombo.getSelectedIndex() << 5);
    }

    public boolean isGateOnAlways() {
        return gateOnAlwaysCheck.isSelected();
    }

    public Value getGateOnTime() {
        return StimBlockPanel.readValue(gateOnTimeCheck, gateOnTimeField);
    }

    public boolean isGateOffFromChange() {
        return gateOffFromChangeCheck.isSelected();
    }

    /** Timer 0, tempo 4, multi adjust 8. */
    public byte getGateOffFromActionMask() {
        // Index 1 shifted left 2 is 4, which is tempo.
        return (byte) (gateOffFromCombo.getSelectedIndex() << 2);
    }

    public boolean isGateOffAlways() {
        return gateOffAlwaysCheck.isSelected();
    }

    public Value getGateOffTime() {
        return StimBlockPanel.readValue(gateOffTimeCheck, gateOffTimeField);
    }

    public boolean isSuggestedEntryPoint() {
        return suggestedEntryPointCheck.isSelected();
    }

    public boolean isControlFlagChange() {
        return controlFlagChangeCheck.isSelected();
    }

    public byte getControlFlagMask() {
        // The selected index picks the mask at the same position, using the pairing kept by
        // CONTROL_FLAGS and CONTROL_FLAG_MASKS.
        return CONTROL_FLAG_MASKS[controlFlagCombo.getSelectedIndex()];
    }

    public boolean isExtTriggerEnableChange() {
        return extTriggerEnableChangeCheck.isSelected();
    }

    public boolean isExtTriggerEnable() {
        return extTriggerEnableCheck.isSelected();
    }

    public boolean isExtTriggerChange() {
        return extTriggerChangeCheck.isSelected();
    }

    public String getExtTriggerName() {
        // null when nothing is selected, so a name that setFromTrigger could not match comes back
        // as null rather than as the original name.
        return selectedTriggerName(extTriggerCombo);
    }
}
