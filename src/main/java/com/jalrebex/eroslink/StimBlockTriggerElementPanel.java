/*
 * Builds a titled editor panel with a row that can apply a named parameter set, and two bordered
 * groups that say what happens when the minimum or the maximum is reached. Each group pairs a
 * "change action" check box with five mutually exclusive action buttons, plus a combo for the
 * trigger to execute. Callers first hand in list models through setParameterSetModel and
 * setTriggerModel. They then either load a TriggerParameterSet through setFromTriggerParameterSet
 * or read the user's choices back through the is/get methods, which turn radio selections into
 * TriggerAction values and combo selections into names. All state lives in the Swing widgets
 * themselves; the panel keeps no separate copy.
 */
package com.jalrebex.eroslink;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ListModel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class StimBlockTriggerElementPanel extends JPanel {
  private GridBagLayout layout = new GridBagLayout();
  private Border baseBorder;
  /**
   * Outer border of the whole panel; setTitle changes its text, which starts as "Element Name".
   */
  private TitledBorder titledBorder;
  private JComboBox parameterSetCombo = new JComboBox();
  private JCheckBox parameterSetChangeCheck = new JCheckBox();
  /**
   * Each group makes its five buttons mutually exclusive, and no button starts selected, so until
   * one is clicked or loaded the action getters report HOLD_VALUE.
   */
  private ButtonGroup minActionGroup = new ButtonGroup();
  private ButtonGroup maxActionGroup = new ButtonGroup();
  private JPanel minPanel = new JPanel();
  private GridBagLayout minPanelLayout = new GridBagLayout();
  private GridBagLayout minActionPanelLayout = new GridBagLayout();
  private JCheckBox minChangeCheck = new JCheckBox();
  private JPanel minActionPanel = new JPanel();
  private JRadioButton minHoldButton = new JRadioButton();
  private JRadioButton minRestartButton = new JRadioButton();
  private JRadioButton minReverseButton = new JRadioButton();
  private JComboBox minTriggerCombo = new JComboBox();
  private JPanel maxPanel = new JPanel();
  private GridBagLayout maxPanelLayout = new GridBagLayout();
  private GridBagLayout maxActionPanelLayout = new GridBagLayout();
  private JRadioButton maxHoldButton = new JRadioButton();
  private JRadioButton maxRestartButton = new JRadioButton();
  private JRadioButton maxReverseButton = new JRadioButton();
  private JCheckBox maxChangeCheck = new JCheckBox();
  private JComboBox maxTriggerCombo = new JComboBox();
  private JPanel maxActionPanel = new JPanel();
  private JRadioButton minBackflipButton = new JRadioButton();
  private JRadioButton maxBackflipButton = new JRadioButton();
  private JRadioButton maxExecuteButton = new JRadioButton();
  private JRadioButton minExecuteButton = new JRadioButton();
  private JLabel minExecuteLabel = new JLabel();
  private JLabel maxExecuteLabel = new JLabel();

  /**
   * Any exception from jbInit is printed and then ignored, so construction continues.
   */
  public StimBlockTriggerElementPanel() {
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Called by the constructor: sets texts, colours and borders, lays the widgets out in nested
   * grid bags, and only at the end registers the radio buttons in their groups.
   */
  void jbInit() throws Exception {
    minBackflipButton.setText("backflip");
    // Trigger combos are drawn in dark red; the parameter-set combo further down is drawn in dark
    // green.
    minTriggerCombo.setForeground(new Color(128, 0, 0));
    minReverseButton.setText("reverse");
    minRestartButton.setText("restart");
    minHoldButton.setText("hold");
    minActionPanel.setLayout(minActionPanelLayout);
    minChangeCheck.setText("change action:");
    // White highlight with grey shadow; the min and max groups build their own etched borders with
    // a slightly lighter grey.
    baseBorder = new EtchedBorder(EtchedBorder.RAISED
                                  , Color.white, new Color(137, 137, 137));
    titledBorder = new TitledBorder(baseBorder, "Element Name");
    this.setLayout(layout);
    this.setBorder(titledBorder);
    parameterSetChangeCheck.setText("apply parameter set:");
    parameterSetCombo.setForeground(new Color(0, 96, 0));
    minPanel.setLayout(minPanelLayout);
    minPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED
                       , Color.white, new Color(142, 142, 142)), "On Minimum Reached"));
    maxPanel.setLayout(maxPanelLayout);
    maxHoldButton.setText("hold");
    maxRestartButton.setText("restart");
    maxReverseButton.setText("reverse");
    maxChangeCheck.setText("change action:");
    maxTriggerCombo.setForeground(new Color(128, 0, 0));
    maxActionPanel.setLayout(maxActionPanelLayout);
    maxPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED
                       , Color.white, new Color(142, 142, 142)), "On Maximum Reached"));
    maxBackflipButton.setText("backflip");
    maxExecuteButton.setText("execute");
    minExecuteButton.setText("execute");
    minExecuteLabel.setText("execute trigger:");
    maxExecuteLabel.setText("execute trigger:");
    // Row 0 holds the parameter-set check box in column 0 and its combo in column 1; the combo
    // fills its cell horizontally.
    this.add(parameterSetCombo, new GridBagConstraints(1, 0, 1, 1, 0.001, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 1, 0, 1), 0, 0));
    this.add(parameterSetChangeCheck,
             new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                    , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                    new Insets(0, 1, 0, 1), 0, 0));
    // The minimum and maximum groups sit in rows 1 and 2, each spanning both columns of row 0 with
    // weight 1.0 and horizontal fill so they take the panel's width.
    this.add(minPanel,
             new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
                                    , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0), 0, 0));
    minPanel.add(minChangeCheck, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
    // The action buttons get their own inner grid so they form a single row spanning columns 1 to
    // 3 of the group, above the label and combo of row 1.
    minPanel.add(minActionPanel,
                 new GridBagConstraints(1, 0, 3, 1, 0.0, 0.0
                                        , GridBagConstraints.WEST, GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    // Visual order comes from gridx, not from the order of these add calls: hold (0), reverse (1),
    // backflip (2), restart (3), execute (4). Buttons get 4 px gaps between them; the outer ends
    // of the row get none.
    minActionPanel.add(minHoldButton,
                       new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                              , GridBagConstraints.WEST, GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 4), 0, 0));
    minActionPanel.add(minRestartButton,
                       new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                                              , GridBagConstraints.WEST, GridBagConstraints.NONE,
                                              new Insets(0, 4, 0, 4), 0, 0));
    minActionPanel.add(minReverseButton,
                       new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                              , GridBagConstraints.WEST, GridBagConstraints.NONE,
                                              new Insets(0, 4, 0, 4), 0, 0));
    minActionPanel.add(minBackflipButton,
                       new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                                              , GridBagConstraints.WEST, GridBagConstraints.NONE,
                                              new Insets(0, 4, 0, 4), 0, 0));
    // Last button in the row, so it has a left inset only.
    minActionPanel.add(minExecuteButton,
                       new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                                              , GridBagConstraints.WEST, GridBagConstraints.NONE,
                                              new Insets(0, 4, 0, 0), 0, 0));
    // Column 2 with weight 1.0 takes the spare width of row 1; column 1 of that row stays empty
    // below the action row.
    minPanel.add(minTriggerCombo, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
    minPanel.add(minExecuteLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
    // The maximum group repeats the minimum group's layout cell for cell, using its own widgets
    // and layouts.
    this.add(maxPanel,
             new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0
                                    , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0), 0, 0));
    maxPanel.add(maxChangeCheck, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
    maxPanel.add(maxTriggerCombo, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
    maxPanel.add(maxActionPanel,
                 new GridBagConstraints(1, 0, 3, 1, 0.0, 0.0
                                        , GridBagConstraints.WEST, GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    maxActionPanel.add(maxHoldButton,
                       new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                              , GridBagConstraints.WEST, GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 4), 0, 0));
    maxActionPanel.add(maxRestartButton,
                       new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                                              , GridBagConstraints.WEST, GridBagConstraints.NONE,
                                              new Insets(0, 4, 0, 4), 0, 0));
    maxActionPanel.add(maxReverseButton,
                       new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                              , GridBagConstraints.WEST, GridBagConstraints.NONE,
                                              new Insets(0, 4, 0, 4), 0, 0));
    maxActionPanel.add(maxBackflipButton,
                       new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                                              , GridBagConstraints.WEST, GridBagConstraints.NONE,
                                              new Insets(0, 4, 0, 4), 0, 0));
    maxActionPanel.add(maxExecuteButton,
                       new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                                              , GridBagConstraints.WEST, GridBagConstraints.NONE,
                                              new Insets(0, 4, 0, 0), 0, 0));
    maxPanel.add(maxExecuteLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
    // Membership in a group, not the add order, is what makes selection exclusive; selecting any
    // member clears the one selected before it.
    minActionGroup.add(minBackflipButton);
    minActionGroup.add(minReverseButton);
    minActionGroup.add(minHoldButton);
    minActionGroup.add(minRestartButton);
    minActionGroup.add(minExecuteButton);
    maxActionGroup.add(maxBackflipButton);
    maxActionGroup.add(maxRestartButton);
    maxActionGroup.add(maxReverseButton);
    maxActionGroup.add(maxHoldButton);
    maxActionGroup.add(maxExecuteButton);
  }

  public void setTitle(String title) {
    titledBorder.setTitle(title);
  }

  /**
   * Wraps the caller's list in a ReferenceComboBoxModel; this must happen before
   * setFromTriggerParameterSet can match a name, because the default combo model is empty.
   */
  public void setParameterSetModel(ListModel model) {
    parameterSetCombo.setModel(new ReferenceComboBoxModel(model));
  }

  /**
   * Each trigger combo gets a separate wrapper instance over the same list, so both show the same
   * triggers while keeping their own selection.
   */
  public void setTriggerModel(ListModel model) {
    minTriggerCombo.setModel(new ReferenceComboBoxModel(model));
    maxTriggerCombo.setModel(new ReferenceComboBoxModel(model));
  }

  /**
   * Read straight from the button model, independent of whether a parameter set is chosen in the
   * combo.
   */
  public boolean isParameterSetChange() {
    return parameterSetChangeCheck.getModel().isSelected();
  }

  /**
   * Returns null when nothing is selected, for instance before a model is set or when the list is
   * empty; otherwise it casts the selected item to ParameterSet and returns its name.
   */
  public String getParameterSetName() {
    ParameterSet parameterSet = (ParameterSet) parameterSetCombo.getModel().getSelectedItem();
    if (parameterSet == null) {
      return null;
    }
    return parameterSet.getName();
  }

  public boolean isMinChange() {
    return minChangeCheck.getModel().isSelected();
  }

  /**
   * Tests restart, reverse, execute and backflip in that order and falls back to HOLD_VALUE, which
   * covers both the hold button and the state where no button is selected; backflip maps to
   * REVERSE_FLIP.
   */
  public TriggerAction getMinTriggerAction() {
    if (minRestartButton.getModel().isSelected()) {
      return TriggerAction.RESTART;
    }
    else if (minReverseButton.getModel().isSelected()) {
      return TriggerAction.REVERSE;
    }
    else if (minExecuteButton.getModel().isSelected()) {
      return TriggerAction.EXECUTE;
    }
    else if (minBackflipButton.getModel().isSelected()) {
      return TriggerAction.REVERSE_FLIP;
    }
    return TriggerAction.HOLD_VALUE;
  }

  /**
   * Null when no trigger is selected; the name is returned whichever action button is chosen.
   */
  public String getMinExecuteTriggerName() {
    Trigger trigger = (Trigger) minTriggerCombo.getModel().getSelectedItem();
    if (trigger == null) {
      return null;
    }
    return trigger.getName();
  }

  public boolean isMaxChange() {
    return maxChangeCheck.getModel().isSelected();
  }

  /**
   * Same mapping and fallback as getMinTriggerAction, reading the maximum group's buttons.
   */
  public TriggerAction getMaxTriggerAction() {
    if (maxRestartButton.getModel().isSelected()) {
      return TriggerAction.RESTART;
    }
    else if (maxReverseButton.getModel().isSelected()) {
      return TriggerAction.REVERSE;
    }
    else if (maxExecuteButton.getModel().isSelected()) {
      return TriggerAction.EXECUTE;
    }
    else if (maxBackflipButton.getModel().isSelected()) {
      return TriggerAction.REVERSE_FLIP;
    }
    return TriggerAction.HOLD_VALUE;
  }

  public String getMaxExecuteTriggerName() {
    Trigger trigger = (Trigger) maxTriggerCombo.getModel().getSelectedItem();
    if (trigger == null) {
      return null;
    }
    return trigger.getName();
  }

  /**
   * Pushes a stored TriggerParameterSet into the widgets: check boxes are copied directly, action
   * buttons are picked from the enum, and combo selections are found by exact, case-sensitive
   * name. A name that is null or not in the list leaves that combo's current selection as it was.
   * The combo models must already be set.
   */
  public void setFromTriggerParameterSet(TriggerParameterSet t) {
    // The check box is copied whether or not the name lookup below succeeds.
    parameterSetChangeCheck.getModel().setSelected(t.isParameterSetChange());
    ListModel parameterSetModel = parameterSetCombo.getModel();
    // Linear scan that stops at the first item whose name equals the stored one, so with duplicate
    // names the earliest one wins.
    for (int i = 0; i < parameterSetModel.getSize(); ++i) {
      ParameterSet p = (ParameterSet) parameterSetModel.getElementAt(i);
      String parameterSetName = t.getParameterSetName();
      if (parameterSetName != null) {
        if (p.getName().compareTo(parameterSetName) == 0) {
          parameterSetCombo.getModel().setSelectedItem(p);
          break;
        }
      }
    }
    minChangeCheck.getModel().setSelected(t.isMinTriggerActionChange());
    TriggerAction action = t.getMinTriggerAction();
    // Any action other than the four tested, null included, selects hold, matching the getter's
    // fallback.
    if (action == TriggerAction.RESTART) {
      minRestartButton.getModel().setSelected(true);
    }
    else if (action == TriggerAction.REVERSE) {
      minReverseButton.getModel().setSelected(true);
    }
    else if (action == TriggerAction.EXECUTE) {
      minExecuteButton.getModel().setSelected(true);
    }
    else if (action == TriggerAction.REVERSE_FLIP) {
      minBackflipButton.getModel().setSelected(true);
    }
    else {
      minHoldButton.getModel().setSelected(true);
    }
    // Both trigger combos wrap the same list (see setTriggerModel), so one scan over the min
    // combo's items resolves both names.
    final ListModel triggerModel = minTriggerCombo.getModel();
    boolean gotMin = false;
    boolean gotMax = false;
    // Stops early only once both names are found; if either name is null or absent it scans to the
    // end. Example: list [A, B, C] with min name B and max name A: A sets max, B sets min, and the
    // loop exits before C.
    for (int i = 0; i < triggerModel.getSize() && !(gotMin & gotMax); ++i) {
      Trigger trigger = (Trigger) triggerModel.getElementAt(i);
      String minExecuteTriggerName = t.getMinExecuteTriggerName();
      if (!gotMin && minExecuteTriggerName != null) {
        if (trigger.getName().compareTo(minExecuteTriggerName) == 0) {
          minTriggerCombo.getModel().setSelectedItem(trigger);
          gotMin = true;
        }
      }
      String maxExecuteTriggerName = t.getMaxExecuteTriggerName();
      if (!gotMax && maxExecuteTriggerName != null) {
        if (trigger.getName().compareTo(maxExecuteTriggerName) == 0) {
          maxTriggerCombo.getModel().setSelectedItem(trigger);
          gotMax = true;
        }
      }
    }
    // Same action-to-button mapping as for the minimum, applied to the maximum group.
    maxChangeCheck.getModel().setSelected(t.isMaxTriggerActionChange());
    action = t.getMaxTriggerAction();
    if (action == TriggerAction.RESTART) {
      maxRestartButton.getModel().setSelected(true);
    }
    else if (action == TriggerAction.REVERSE) {
      maxReverseButton.getModel().setSelected(true);
    }
    else if (action == TriggerAction.EXECUTE) {
      maxExecuteButton.getModel().setSelected(true);
    }
    else if (action == TriggerAction.REVERSE_FLIP) {
      maxBackflipButton.getModel().setSelected(true);
    }
    else {
      maxHoldButton.getModel().setSelected(true);
    }
  }
}
