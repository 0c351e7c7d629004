/*
 * Swing panel in which three mutually exclusive radio buttons choose the channel for a
 * ChannelIngredient. The constructor builds the layout once through jbInit. getPartialIngredient
 * makes a new ingredient from the current selection, and setPartial does the reverse, selecting
 * the button that matches a given ingredient's channel.
 */
package com.jalrebex.eroslink;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class ChannelIngredientPanel extends IngredientPanel {
    private GridBagLayout panelLayout = new GridBagLayout();
    private JPanel modulePanel = new JPanel();
    /**
     * Only this button is preselected, so one button is selected from the start, matching
     * ChannelIngredient's default of BOTH.
     */
    private JRadioButton bothButton = new JRadioButton();
    private JRadioButton channelBButton = new JRadioButton();
    private JRadioButton channelAButton = new JRadioButton();
    private ButtonGroup buttonGroup = new ButtonGroup();

    public ChannelIngredientPanel() {
        // An exception from jbInit is only printed, which can leave the panel partly built.
        try {
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    void jbInit() throws Exception {
        this.setLayout(panelLayout);
        bothButton.setToolTipText("Following modules will affect both channels");
        bothButton.setSelected(true);
        bothButton.setText("Both");
        channelBButton.setToolTipText("Following modules will affect channel B");
        channelBButton.setText("Channel B");
        channelAButton.setToolTipText("Following modules will affect channel A");
        channelAButton.setText("Channel A");
        modulePanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(142, 142, 142)),"Following modules should affect"));
        // Places the bordered group in grid column 1, row 0, centered, with no weight or fill.
        this.add(modulePanel,
                 new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Adding order sets the left-to-right order in modulePanel's default FlowLayout: A, B,
        // Both.
        modulePanel.add(channelAButton, null);
        modulePanel.add(channelBButton, null);
        modulePanel.add(bothButton, null);
        // The group deselects the others whenever one is selected, so exactly one stays selected.
        buttonGroup.add(channelAButton);
        buttonGroup.add(channelBButton);
        buttonGroup.add(bothButton);
    }

    public void setEntryPointModels(EntryPointModels epm) {
        super.setEntryPointModels(epm);
    }

    Ingredient getPartialIngredient() {
        ChannelIngredient ingredient = new ChannelIngredient();
        // B and Both are tested first; any other state maps to A.
        if (this.channelBButton.isSelected()) {
            ingredient.setChannel(ChannelIngredient.Channel.B);
        }
        else if (this.bothButton.isSelected()) {
            ingredient.setChannel(ChannelIngredient.Channel.BOTH);
        }
        else {
            ingredient.setChannel(ChannelIngredient.Channel.A);
        }
        return ingredient;
    }

    void setPartial(Ingredient ingredient) {
        // Throws ClassCastException if the ingredient is not a ChannelIngredient.
        ChannelIngredient ci = (ChannelIngredient)ingredient;

        // Selecting one grouped button clears the others; any channel other than B or BOTH selects
        // A.
        if (ci.getChannel() == ChannelIngredient.Channel.B) {
            this.channelBButton.setSelected(true);
        }
        else if (ci.getChannel() == ChannelIngredient.Channel.BOTH) {
            this.bothButton.setSelected(true);
        }
        else {
            this.channelAButton.setSelected(true);
        }
    }

}
