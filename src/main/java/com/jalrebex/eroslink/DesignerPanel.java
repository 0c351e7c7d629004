/*
 * Lets a user build or edit a routine as a grid of ingredient panels and write it back into the
 * shared Context. The module combo holds one shelf per ingredient kind. The Add button and
 * mergeRoutine both go through appendIngredient, which places each new instance panel in the next
 * row-major grid cell, gives it a unique name and registers it in the chain and goto list models.
 * Those models are handed to every ingredient panel as its EntryPointModels and report their
 * elements sorted. Apply and Ok copy the name, description and panel order into the Context's
 * routine list, so setContext must be called before either button is used.
 */
package com.jalrebex.eroslink;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Acts as the EntryPointModels for every ingredient panel it creates, so jump-target lists are
 * shared by all ingredients of the routine being edited.
 */
public class DesignerPanel extends JPanel implements EntryPointModels {
  private final boolean debugEnabled = false;

  private GridBagLayout mainLayout = new GridBagLayout();
  private JSplitPane splitMain = new JSplitPane();
  /**
   * The Context is read only by updateInContext, which dereferences it directly, so it must be set
   * before Apply or Ok is pressed.
   */
  private Context context;
  /**
   * Static, so a valid column count typed into one designer becomes the starting text of the
   * columns field in any designer created afterwards.
   */
  private static int displayColumns = 2;
  // Models for various goto/branch targets (both ingredients and shortcuts)
  private DefaultListModel chainModel = new SortedGetElementAt();
  private DefaultListModel gotoModel = new SortedGetElementAt();


  private JSplitPane splitRoutine = new JSplitPane();
  private JScrollPane helpScroll = new JScrollPane();
  private JComboBox moduleCombo = new JComboBox();
  private JTextField columnsField = new JTextField();
  private JTextPane helpPane = new JTextPane();
  private GridBagLayout pickLayout = new GridBagLayout();
  private JButton addButton = new JButton();
  private JLabel columnsLabel = new JLabel();
  private JPanel pickPanel = new JPanel();
  private JTextField routineNameField = new JTextField();
  private JPanel routinePanel = new JPanel();
  private GridBagLayout routineLayout = new GridBagLayout();
  private JTextPane descriptionPane = new JTextPane();
  private JScrollPane descriptionScroll = new JScrollPane();
  private JLabel descriptionLabel = new JLabel();
  private JLabel routineNameLabel = new JLabel();
  private JPanel bottomPanel = new JPanel();
  private GridBagLayout bottomLayout = new GridBagLayout();
  private JScrollPane ingredientScroll = new JScrollPane();
  private JPanel ingredientPanel = new JPanel();
  private GridBagLayout ingredientLayout = new GridBagLayout();
  private JPanel buttonPanel = new JPanel();
  private GridBagLayout buttonLayout = new GridBagLayout();
  private JButton applyButton = new JButton();
  private JButton cancelButton = new JButton();
  private JButton okButton = new JButton();
  /**
   * Window to dispose on Ok or Cancel. While it is null, those buttons close nothing and Ok still
   * applies the changes.
   */
  private Window disposeWindow = null;

  /**
   * Builds the widgets, runs the installation check, then fills the module combo with ten shelves
   * and seeds the jump-target lists. An exception from jbInit is only printed, so construction
   * continues with whatever widgets were set up.
   */
  public DesignerPanel() {
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    // The combo's default model is a DefaultComboBoxModel; the shelves are added straight to it in
    // the order they should appear in the chooser.
    DefaultComboBoxModel chooserModel = (DefaultComboBoxModel)
      moduleCombo.getModel();

    // Refuse to run unless the installation check passes
    if (new IdenChen(6L, 7L).update(6L, 7L, 35L, protectionNotice) != 251) {
      // An Error rather than an Exception, so a caller's ordinary exception handlers do not catch
      // it and no panel is returned.
      throw new Error("Please install the program properly and legally.");
    }

    // Add choices to our combo box
    chooserModel.addElement(new IngredientShelf() {
      private final DesignerPanel designer = DesignerPanel.this;
      // The models argument is ignored; the panel is always wired to this designer's shared chain
      // and goto models through the captured outer instance.
      public IngredientPanel createPanel(EntryPointModels models) {
        IngredientPanel item = new ChannelIngredientPanel();
        item.setEntryPointModels(designer);
        return item;
      }
      public String toString() {
        return ChannelIngredient.getIngredientName();
      }
      public String getDescription() {
        return ChannelIngredient.getDescription();
      }
      // Matches only the exact class, so an instance of a subclass is not claimed by this shelf.
      // The Class object is looked up once and cached in a static field shared by all designers.
      public boolean isShelf(Ingredient ingredient) {
        Class ingredientClass = ingredient.getClass();
        return ingredientClass.equals(channelIngredientClass == null ?
          (channelIngredientClass =
           DesignerPanel.classForName("com.jalrebex.eroslink.ChannelIngredient")):
          channelIngredientClass);
      }
    });
    // Same pattern as the shelf above, for the external-trigger ingredient kind.
    chooserModel.addElement(new IngredientShelf() {
      private final DesignerPanel designer = DesignerPanel.this;
      public IngredientPanel createPanel(EntryPointModels models) {
        IngredientPanel item = new ExtTriggerIngredientPanel();
        item.setEntryPointModels(designer);
        return item;
      }
      public String toString() {
        return ExtTriggerIngredient.getIngredientName();
      }
      public String getDescription() {
        return ExtTriggerIngredient.getDescription();
      }
      public boolean isShelf(Ingredient ingredient) {
        Class ingredientClass = ingredient.getClass();
        return ingredientClass.equals(extTriggerIngredientClass == null ?
          (extTriggerIngredientClass =
           DesignerPanel.classForName("com.jalrebex.eroslink.ExtTriggerIngredient")):
          extTriggerIngredientClass);
      }
    });
    chooserModel.addElement(new IngredientShelf() {
      private final DesignerPanel designer = DesignerPanel.this;
      public IngredientPanel createPanel(EntryPointModels models) {
        IngredientPanel item = new GateIngredientPanel();
        item.setEntryPointModels(designer);
        return item;
      }
      public String toString() {
        return GateIngredient.getIngredientName();
      }
      public String getDescription() {
        return GateIngredient.getDescription();
      }
      public boolean isShelf(Ingredient ingredient) {
        Class ingredientClass = ingredient.getClass();
        return ingredientClass.equals(gateIngredientClass == null ?
          (gateIngredientClass = DesignerPanel.classForName("com.jalrebex.eroslink.GateIngredient")) :
          gateIngredientClass);
      }
    });
    chooserModel.addElement(new IngredientShelf() {
      private final DesignerPanel designer = DesignerPanel.this;
      public IngredientPanel createPanel(EntryPointModels models) {
        IngredientPanel item = new GateFromIngredientPanel();
        item.setEntryPointModels(designer);
        return item;
      }
      public String toString() {
        return GateFromIngredient.getIngredientName();
      }
      public String getDescription() {
        return GateFromIngredient.getDescription();
      }
      public boolean isShelf(Ingredient ingredient) {
        Class ingredientClass = ingredient.getClass();
        return ingredientClass.equals(gateFromIngredientClass == null ?
          (gateFromIngredientClass = DesignerPanel.classForName("com.jalrebex.eroslink.GateFromIngredient")) :
          gateFromIngredientClass);
      }
    });
    chooserModel.addElement(new IngredientShelf() {
      private final DesignerPanel designer = DesignerPanel.this;
      public IngredientPanel createPanel(EntryPointModels models) {
        IngredientPanel item = new MultiAIngredientPanel();
        item.setEntryPointModels(designer);
        return item;
      }
      public String toString() {
        return MultiAIngredient.getIngredientName();
      }
      public String getDescription() {
        return MultiAIngredient.getDescription();
      }
      public boolean isShelf(Ingredient ingredient) {
        Class ingredientClass = ingredient.getClass();
        return ingredientClass.equals(multiAIngredientClass == null ?
          (multiAIngredientClass = DesignerPanel.classForName("com.jalrebex.eroslink.MultiAIngredient")) :
          multiAIngredientClass);
      }
    });
    chooserModel.addElement(new IngredientShelf() {
      private final DesignerPanel designer = DesignerPanel.this;
      public IngredientPanel createPanel(EntryPointModels models) {
        IngredientPanel item = new MultiAGateIngredientPanel();
        item.setEntryPointModels(designer);
        return item;
      }
      public String toString() {
        return MultiAGateIngredient.getIngredientName();
      }
      public String getDescription() {
        return MultiAGateIngredient.getDescription();
      }
      public boolean isShelf(Ingredient ingredient) {
        Class ingredientClass = ingredient.getClass();
        return ingredientClass.equals(multiAGateIngredientClass == null ?
          (multiAGateIngredientClass = DesignerPanel.classForName("com.jalrebex.eroslink.MultiAGateIngredient")) :
          multiAGateIngredientClass);
      }
    });
    chooserModel.addElement(new IngredientShelf() {
      private final DesignerPanel designer = DesignerPanel.this;
      public IngredientPanel createPanel(EntryPointModels models) {
        IngredientPanel item = new MultiARampIngredientPanel();
        item.setEntryPointModels(designer);
        return item;
      }
      public String toString() {
        return MultiARampIngredient.getIngredientName();
      }
      public String getDescription() {
        return MultiARampIngredient.getDescription();
      }
      public boolean isShelf(Ingredient ingredient) {
        Class ingredientClass = ingredient.getClass();
        return ingredientClass.equals(multiARampIngredientClass == null ?
          (multiARampIngredientClass = DesignerPanel.classForName("com.jalrebex.eroslink.MultiARampIngredient")) :
          multiARampIngredientClass);
      }
    });
    chooserModel.addElement(new IngredientShelf() {
      private final DesignerPanel designer = DesignerPanel.this;
      public IngredientPanel createPanel(EntryPointModels models) {
        IngredientPanel item = new RampIngredientPanel();
        item.setEntryPointModels(designer);
        return item;
      }
      public String toString() {
        return RampIngredient.getIngredientName();
      }
      public String getDescription() {
        return RampIngredient.getDescription();
      }
      public boolean isShelf(Ingredient ingredient) {
        Class ingredientClass = ingredient.getClass();
        return ingredientClass.equals(rampIngredientClass == null ?
          (rampIngredientClass = DesignerPanel.classForName("com.jalrebex.eroslink.RampIngredient")) :
          rampIngredientClass);
      }
    });
    chooserModel.addElement(new IngredientShelf() {
      private final DesignerPanel designer = DesignerPanel.this;
      public IngredientPanel createPanel(EntryPointModels models) {
        IngredientPanel item = new SetValueIngredientPanel();
        item.setEntryPointModels(designer);
        return item;
      }
      public String toString() {
        return SetValueIngredient.getIngredientName();
      }
      public String getDescription() {
        return SetValueIngredient.getDescription();
      }
      public boolean isShelf(Ingredient ingredient) {
        Class ingredientClass = ingredient.getClass();
        return ingredientClass.equals(setValueIngredientClass == null ?
          (setValueIngredientClass =
           DesignerPanel.classForName("com.jalrebex.eroslink.SetValueIngredient")) :
          setValueIngredientClass);
      }
    });
    // Last shelf added, so it appears at the bottom of the chooser. mergeRoutine tests shelves in
    // this order and uses the first match.
    chooserModel.addElement(new IngredientShelf() {
      private final DesignerPanel designer = DesignerPanel.this;
      public IngredientPanel createPanel(EntryPointModels models) {
        IngredientPanel item = new TimeGotoIngredientPanel();
        item.setEntryPointModels(designer);
        return item;
      }
      public String toString() {
        return TimeGotoIngredient.getIngredientName();
      }
      public String getDescription() {
        return TimeGotoIngredient.getDescription();
      }
      public boolean isShelf(Ingredient ingredient) {
        Class ingredientClass = ingredient.getClass();
        return ingredientClass.equals(timeGotoIngredientClass == null ?
          (timeGotoIngredientClass =
           DesignerPanel.classForName("com.jalrebex.eroslink.TimeGotoIngredient")) :
          timeGotoIngredientClass);
      }
    });


    // Populate our goto choices with the special stuff and then we'll auto update
    // for ingredients
    chainModel.addElement("<Nothing Else>");
    // The goto list gets three special targets and the chain list one. These entries are strings,
    // not instance panels, so removeEntryPoint never removes them.
    gotoModel.addElement("<Start Over>");
    gotoModel.addElement("<Reverse>");
    gotoModel.addElement("<Hold>");
  }

  private Border pickBorder;
  private TitledBorder pickTitledBorder;
  /**
   * Passed as the text argument of the installation check in the constructor, so any edit to it
   * changes that check's input.
   */
  private String protectionNotice =
    "IdenChen Detection: If you are reading this, " +
    " or otherwise cognitively processing it, You are in violation of the"+
    " license agreement. Many man hours were invested in this program by people"+
    " who love what they do, and who wanted to bring you better capabilities than"+
    " What has been available in the the past. We're not some megacorp that spends"+
    " more on sticky notes than the budget of some 3rd world nations. Please don't"+
    " steal this software, its significant to us.";

  /**
   * Creates and wires the component tree. splitMain has splitRoutine on top, with the name and
   * description on top and the picker below, and the scrolled ingredient grid plus the button row
   * at the bottom.
   */
  void jbInit() throws Exception {
    pickBorder = BorderFactory.createLineBorder(Color.white,1);
    pickTitledBorder = new TitledBorder(pickBorder,"Pick a module");
    this.setLayout(mainLayout);
    splitMain.setOrientation(JSplitPane.VERTICAL_SPLIT);
    splitMain.setDividerSize(3);
    splitMain.setLeftComponent(null);
    splitMain.setRightComponent(null);
    splitRoutine.setOrientation(JSplitPane.VERTICAL_SPLIT);
    splitRoutine.setDividerSize(3);
    // Every selection change of the combo goes to onModuleSelected, which shows the chosen shelf's
    // help text.
    moduleCombo.addItemListener(new java.awt.event.ItemListener() {
      final DesignerPanel designer = DesignerPanel.this;
      public void itemStateChanged(ItemEvent e) {
        designer.onModuleSelected(e);
      }
    }
                               );
    moduleCombo.setToolTipText("currently selected module for the Add button/help text");
    columnsField.setMinimumSize(new Dimension(24, 17));
    columnsField.setPreferredSize(new Dimension(24, 17));
    columnsField.setToolTipText("How many columns should be used to display routine modules");
    // Starts from the static displayColumns, the last positive value accepted by currentColumns in
    // any designer.
    columnsField.setText(Integer.toString(displayColumns));
    // Pressing Enter and leaving the field (the focus listener below) both relayout the grid, so a
    // typed column count takes effect either way.
    columnsField.addActionListener(new java.awt.event.ActionListener() {
      final DesignerPanel designer = DesignerPanel.this;
      public void actionPerformed(ActionEvent e) {
        designer.onColumnsAction(e);
      }
    }
                                  );
    columnsField.addFocusListener(new java.awt.event.FocusAdapter() {
      final DesignerPanel designer = DesignerPanel.this;
      public void focusLost(FocusEvent e) {
        designer.onColumnsFocusLost(e);
      }
    }
                                 );
    helpPane.setContentType("text/html");
    helpPane.setToolTipText("Help for the currently selected module");
    helpPane.setEditable(false);
    helpPane.setText("<HTML><BODY>TEST<BR><B>TEST</B><p><h1>With three, you get eggroll</h1><p>Cream of sum<b>yung</b>gye</BODY></HTML>");
    addButton.setToolTipText("Add the selected module to routine");
    addButton.setText("Add");
    addButton.addActionListener(new java.awt.event.ActionListener() {
      final DesignerPanel designer = DesignerPanel.this;
      public void actionPerformed(ActionEvent e) {
        designer.ingredientAddButton_actionPerformed(e);
      }
    }
                               );
    columnsLabel.setText("Disp cols:");
    pickPanel.setLayout(pickLayout);
    pickPanel.setBorder(pickTitledBorder);
    routineNameField.setToolTipText("The name of your routine, if you change it you will make a new routine instead of changing the old one");
    routineNameField.setText("New Routine");
    routinePanel.setLayout(routineLayout);
    descriptionPane.setToolTipText("A description of this routine");
    descriptionPane.setText("Describe your routine here");
    descriptionLabel.setText("Description");
    routineNameLabel.setText("Routine name");
    bottomPanel.setLayout(bottomLayout);
    ingredientPanel.setLayout(ingredientLayout);
    buttonPanel.setLayout(buttonLayout);
    applyButton.setToolTipText(
      "Apply changes to advanced designer, and leave edit window open");
    applyButton.setText("Apply");
    applyButton.addActionListener(new java.awt.event.ActionListener() {
      final DesignerPanel designer = DesignerPanel.this;
      public void actionPerformed(ActionEvent e) {
        designer.onApply(e);
      }
    }
                                 );
    cancelButton.setToolTipText("Discard changes and close edit window");
    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      final DesignerPanel designer = DesignerPanel.this;
      public void actionPerformed(ActionEvent e) {
        designer.onCancel(e);
      }
    }
                                  );
    okButton.setToolTipText(
      "Apply changes to advanced designer window and close edit window");
    okButton.setText("Ok");
    okButton.addActionListener(new java.awt.event.ActionListener() {
      final DesignerPanel designer = DesignerPanel.this;
      public void actionPerformed(ActionEvent e) {
        designer.onOk(e);
      }
    }
                              );
    // Only splitMain is added directly to this panel, and it fills all space with weight 1.0 in
    // both directions.
    this.add(splitMain, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    splitMain.add(splitRoutine, JSplitPane.TOP);
    splitRoutine.add(pickPanel, JSplitPane.BOTTOM);
    pickPanel.add(addButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    pickPanel.add(moduleCombo, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    pickPanel.add(helpScroll, new GridBagConstraints(0, 0, 4, 1, 1.0, 1.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    pickPanel.add(columnsLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    pickPanel.add(columnsField, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    splitRoutine.add(routinePanel, JSplitPane.TOP);
    routinePanel.add(routineNameField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    routinePanel.add(routineNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
    routinePanel.add(descriptionScroll, new GridBagConstraints(1, 1, 1, 2, 1.0, 1.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    routinePanel.add(descriptionLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
    splitMain.add(bottomPanel, JSplitPane.BOTTOM);
    bottomPanel.add(ingredientScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    bottomPanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // The buttons sit in columns 1 to 3 in the order Ok, Cancel, Apply. The internal padding
    // widens Ok by 28 and Apply by 6 pixels.
    buttonPanel.add(applyButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 6, 0));
    buttonPanel.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 28, 0));
    ingredientScroll.getViewport().add(ingredientPanel, null);
    descriptionScroll.getViewport().add(descriptionPane, null);
    helpScroll.getViewport().add(helpPane, null);
    // Initial divider positions in pixels: 240 for the routine area above the grid and 80 for the
    // name and description above the picker.
    splitMain.setDividerLocation(240);
    splitRoutine.setDividerLocation(80);
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  /**
   * Appends a fresh, auto-named instance of whichever shelf is selected in the combo.
   */
  void ingredientAddButton_actionPerformed(ActionEvent e) {
    appendIngredient((IngredientShelf)moduleCombo.getSelectedItem());
  }

  /**
   * Fresh-ingredient form; with no copy to restore, the returned second phase is always null and
   * is dropped.
   */
  void appendIngredient(IngredientShelf shelf) {
    appendIngredient(shelf, null);
  }

  /**
   * Holds a panel and the stored ingredient it must be filled from, so that filling can be delayed
   * until every panel of a merged routine exists.
   */
  private final class append2ndPhase {
    private final IngredientInstancePanel phasePanel;
    private final Ingredient phaseIngredient;
    append2ndPhase(IngredientInstancePanel panel, Ingredient ingredient) {
      this.phasePanel = panel;
      this.phaseIngredient = ingredient;
    }
    private void runPhase2() {
      phasePanel.setPhase2(phaseIngredient);
    }
  }

  /**
   * Places a new instance panel after the last grid component, names it, registers it as a jump
   * target and hooks up its remove, move and rename listeners. It returns a pending second phase
   * only when insertCopy is given; otherwise it returns null.
   */
  append2ndPhase appendIngredient(IngredientShelf shelf, Ingredient insertCopy) {
    // Figure out where to put the new ingredient
    GridBagConstraints ingredientConstraints;
    // 0,0 if no current ingredients, otherwise right or below current last ingredient
    int count = ingredientPanel.getComponentCount();
    // An empty grid starts at cell (0,0) with the standard 2-pixel insets and weights of 1.
    if (count < 1) {
      ingredientConstraints = new GridBagConstraints(0,0,1,1,
                                                      1,1,GridBagConstraints.WEST,
                                                      GridBagConstraints.HORIZONTAL,
                                                      new Insets(2,2,2,2),
                                                      0,0);
    } else {
      // Uses the last component's stored constraints, so the new panel lands one cell to its
      // right. For example, with 2 columns and the last panel at (1,0), x becomes 2, which wraps
      // to (0,1).
      Component otherComponent = ingredientPanel.getComponent(count-1);
      GridBagConstraints otherConstraints = ingredientLayout.getConstraints(otherComponent);
      int x = otherConstraints.gridx + 1;
      int y = otherConstraints.gridy;
      if (x >= currentColumns()) {
        x = 0;
        ++y;
      }
      // Copies every other constraint from the last component, so size, weights, anchor and insets
      // stay uniform with the existing grid.
      ingredientConstraints = new GridBagConstraints(
        x, y, otherConstraints.gridwidth, otherConstraints.gridheight,
        otherConstraints.weightx, otherConstraints.weighty,
        otherConstraints.anchor, otherConstraints.fill,
        otherConstraints.insets, otherConstraints.ipadx,
        otherConstraints.ipady);
    }

    // Now add the ingredient
    IngredientInstancePanel instancePanel = new IngredientInstancePanel();
    append2ndPhase phase2 = null;
    // Auto-naming: an empty grid starts trying at "1", while a non-empty one starts at "2" and
    // counts up past taken names. With panels named "2" and "3", it tries "2", then "3", and picks
    // "4".
    if (insertCopy == null) {
      int startAt = 0;
      if (ingredientCount() != 0) {
        ++startAt;
      }
      String name;
      do {
        name = Integer.toString(++startAt);
      } while (hasInstanceName(name));
      // Shelf label is passed along with the unique instance name; the editor panel gets this
      // designer as its EntryPointModels.
      instancePanel.addIngredientPanel(shelf.createPanel(this),
                                       name,
                                       shelf.toString());
    } else {
      // A restored ingredient keeps its stored instance name without a uniqueness check, so jump
      // references to that name still resolve.
      instancePanel.addIngredientPanel(shelf.createPanel(this),
                                       insertCopy.getInstanceName(),
                                       shelf.toString());
      // Phase 2 is run by the caller once all ingredients have been added
      phase2 = new append2ndPhase(instancePanel, insertCopy);
    }
    // Registered in the chain and goto models before it is added to the grid, so its own editor
    // can already list it.
    addEntryPoint(instancePanel);
    ingredientPanel.add(instancePanel,ingredientConstraints);
    // Removing drops the panel from the grid and both models, renumbers grid cells, then repaints
    // the grid.
    instancePanel.addRemoveActionListener(new ActionListener() {
      private final IngredientInstancePanel removedPanel;
      private final DesignerPanel designer;
      {
        this.designer = DesignerPanel.this;
        removedPanel = instancePanel;
      }
      public void actionPerformed(ActionEvent e) {
        designer.removeIngredient(removedPanel);
        designer.ingredientPanel.repaint();
      }
    }
                                         );
    // Moves are resolved against the event source, and grid position is looked up afresh on each
    // move.
    instancePanel.addMoveListener(new IngredientInstancePanel.MoveListener() {
      private final DesignerPanel designer;
      {
        designer = DesignerPanel.this;
      }
      public void move(IngredientInstancePanel.MoveEvent e, IngredientInstancePanel.Direction dir) {
        designer.moveIngredient((IngredientInstancePanel)e.getSource(), dir);
      }
    }
                                 );
    // Vetoes renames to an empty or null name or to a name another panel already uses. The panel's
    // own current name is excluded so that it does not collide with itself.
    instancePanel.addInstanceNameListener(new VetoableChangeListener() {
      private final IngredientInstancePanel namedPanel;
      private final DesignerPanel designer;
      {
        designer = DesignerPanel.this;
        namedPanel = instancePanel;
      }
      public void vetoableChange(PropertyChangeEvent e) throws PropertyVetoException {
        // When the same object is given as old and new value, nothing is checked or marked dirty.
        if (e.getNewValue() == e.getOldValue()) {
          // Unchanged value, nothing to check
          return;
        }
        // Make sure they're not trying to make length 0 instance name
        if (e.getNewValue() == null ||
            e.getNewValue().toString().length() < 1) {
          throw new PropertyVetoException("Can't have empty ingredient name",
                                          e);
        }
        // Dissalow instance names that are already in use
        if (designer.hasInstanceName(e.getNewValue().toString(), namedPanel)) {
          throw new PropertyVetoException("Can't have two ingredients with same name",
                                          e);
        }
        // An accepted rename marks both lists dirty so the next getElementAt re-sorts them.
        if (designer.chainModel instanceof SortedGetElementAt) {
          ((SortedGetElementAt)designer.chainModel).makeDirty();
        }
        if (designer.gotoModel instanceof SortedGetElementAt) {
          ((SortedGetElementAt)designer.gotoModel).makeDirty();
        }
      }
    }
                                          );
    // Revalidates the scroll pane so the newly added panel is laid out and the scroll range grows.
    ingredientScroll.validate();
    // Return the phase (if applicable)
    return phase2;
  }

  interface Placeholder {
  }

  /**
   * Takes the panel out of the grid and both jump-target lists, then reassigns grid cells so no
   * gap is left.
   */
  void removeIngredient(IngredientInstancePanel instancePanel) {
    ingredientPanel.remove(instancePanel);
    removeEntryPoint(instancePanel);
    relayoutIngredients();
  }


  /**
   * Walks the components in order, counting cols cells per row, and returns the panel's (column,
   * row) or null when it is not in the grid. With 3 columns, index 4 gives (1,1).
   */
  private Point locateIngredient( IngredientInstancePanel panel ) {
    int cols = currentColumns();
    int count = ingredientPanel.getComponentCount();
    int row = 0;
    int i = 0;
    while (i < count) {
      for( int col = 0; col < cols; ++col, i++ ) {
        if( i >= count ) break;
        Component comp = ingredientPanel.getComponent(i);
        if( comp == panel ) return new Point(col, row);
      }
      row++;
    }
    return null;
  }

  /**
   * Number of grid components, which equals the number of instance panels the designer has added.
   */
  private synchronized int ingredientCount() {
    return ingredientPanel.getComponentCount();
  }

  /**
   * Moves a panel one cell in the given direction by swapping it with the neighbouring component
   * in the row-major order. Moves that leave the grid or hit an empty cell are ignored.
   */
  private synchronized void moveIngredient(IngredientInstancePanel panel, IngredientInstancePanel.Direction dir) {
    int ingredientCount = ingredientCount();
    int cols = currentColumns();
    // Whole rows only: 5 panels in 2 columns give rows = 2.
    int rows = ingredientCount / cols;
    int maxColumn = cols - 1; //Columns are 0 based, so "last index" is cols-1
    Point pos = locateIngredient(panel);
    if( pos == null ) return;

    // Row-major index, matching the component order. For example, (1,1) in 2 columns gives index
    // 3.
    int originalIndex = pos.y * cols + pos.x;
    int newIndex = originalIndex;
    if( dir == IngredientInstancePanel.Direction.LEFT ) {
      if( pos.x < 1 ) return;
      newIndex--;
    } else if( dir == IngredientInstancePanel.Direction.RIGHT ) {
      if( pos.x >= maxColumn ) return; // x is 0 based
      newIndex++;
    } else if( dir == IngredientInstancePanel.Direction.UP ) {
      if( pos.y < 1 ) return;
      newIndex -= cols;
    } else if( dir == IngredientInstancePanel.Direction.DOWN ) {
      // A move past the last full row is rejected here; a target cell beyond the last panel is
      // rejected by the bounds check below.
      if( pos.y >= rows ) return;
      newIndex += cols;
    } else return;
    if( newIndex == originalIndex ) return;
    if( newIndex < 0 || newIndex >= ingredientCount ) return;
    // The current order is captured before removeAll, so the loop can re-add every component in
    // its new order.
    Component[] comps = ingredientPanel.getComponents();
    ingredientPanel.removeAll();
    // Rebuilds the order. With 5 panels in 2 columns, moving index 3 left gives newIndex 2, and
    // the new order is 0, 1, 3, 2, 4. The models are untouched, since no panel leaves the
    // designer.
    for( int i = 0; i < ingredientCount; ++i ) {
      if( i == newIndex ) {
        if( newIndex < originalIndex ) { // Putting this ingredient before
          ingredientPanel.add(comps[originalIndex]);
          ingredientPanel.add(comps[i]);
        } else { // Putting this ingredient after
          ingredientPanel.add(comps[i]);
          ingredientPanel.add(comps[originalIndex]);
        }
      } else {
        if( i != originalIndex ) {
          ingredientPanel.add(comps[i]);
        }
      }
    }
    // Components were re-added without constraints, so relayout must follow to give each one its
    // grid cell.
    relayoutIngredients();
  }

  /**
   * Gives every component its row-major cell for the current column count. For example, with 3
   * columns, index 4 goes to (1,1). Used after removal, moves and column changes.
   */
  private synchronized void relayoutIngredients() {
    int count = ingredientPanel.getComponentCount();
    int posX = 0;
    int posY = 0;
    int columns = currentColumns();
    Insets insets = null;
    // Insets are created only when there is at least one component; with none, the loop does not
    // run.
    if( count > 0 ) {
      insets = new Insets(2,2,2,2);
    }
    for (int ii = 0; ii < count; ++ii) {
      Component otherComponent = ingredientPanel.getComponent(ii);
      GridBagConstraints con = new GridBagConstraints(posX, posY, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0,0);
      ingredientLayout.setConstraints(otherComponent, con);
      if (++posX >= columns) {
        posX = 0;
        ++posY;
      }
    }
    // Hides and reshows the grid, then repaints it, so the changed constraints are shown.
    ingredientPanel.setVisible(false);
    ingredientPanel.setVisible(true);
    ingredientPanel.repaint();
  }

  /**
   * Checks every instance panel, with none excluded; used by auto-naming.
   */
  private synchronized boolean hasInstanceName(String name) {
    return hasInstanceName(name, null);
  }

  /**
   * Non-instance components are skipped. The excluded panel is ignored so that a rename check does
   * not match the panel's own name. The comparison is case-sensitive.
   */
  private synchronized boolean hasInstanceName(String name, IngredientInstancePanel excluded) {
    int count = ingredientPanel.getComponentCount();
    for (int ii = 0; ii < count; ++ii) {
      IngredientInstancePanel panelTry;
      try {
        panelTry = (IngredientInstancePanel)ingredientPanel.getComponent(ii);
      }
      catch (ClassCastException skip) {
        // Not an ingredient panel, skip it
        continue;
      }
      // Exact, case-sensitive match: "Loop" and "loop" count as different names.
      if (panelTry != excluded && panelTry.getInstanceName().compareTo(name) == 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * The same model object is returned on every call, so panels holding it see later additions and
   * removals.
   */
  public DefaultListModel getChainModel() {
    return chainModel;
  }

  public DefaultListModel getGotoModel() {
    return gotoModel;
  }

  /**
   * Adds the panel to both lists and marks each dirty through the overridden addElement.
   */
  public void addEntryPoint(IngredientInstancePanel instancePanel) {
    chainModel.addElement(instancePanel);
    gotoModel.addElement(instancePanel);
  }

  /**
   * removeElement drops only the first equal entry in each list and marks the list dirty.
   */
  public void removeEntryPoint(IngredientInstancePanel instancePanel) {
    chainModel.removeElement(instancePanel);
    gotoModel.removeElement(instancePanel);
  }

  /**
   * Writes the editor's state into the Context. It finds the routine whose name matches
   * case-insensitively or appends a new one, then sets its name, description and a fresh
   * ingredients list.
   */
  void updateInContext() {
    String name = routineNameField.getText();
    Routine routine = null;
    DefaultListModel routineModel = context.getRoutineModel();
    for (int ii = 0; ii < routineModel.size(); ++ii) {
      routine = (Routine)routineModel.getElementAt(ii);
      // Case-insensitive, so "Warmup" in the field updates an existing "warmup" routine, and
      // setName below then stores the new spelling.
      if (routine.getName().compareToIgnoreCase(name)
          == 0) {
        break;
      }
      routine = null;
    }
    // No routine matched, so a new routine is appended at the end of the Context's routine list.
    if (routine == null) {
      routine = new Routine();
      routineModel.addElement(routine);
    }
    routine.setName(name);
    routine.setDescription(descriptionPane.getText());
    // A new list is built on each call, in grid order (row-major), not the sorted order of the
    // jump-target lists. Only IngredientInstancePanel components contribute.
    DefaultListModel ingredientsModel = new DefaultListModel();
    for (int ii = 0; ii < ingredientPanel.getComponentCount();
         ++ii) {
      Component comp = ingredientPanel.getComponent(ii);
      if (comp instanceof IngredientInstancePanel) {
        ingredientsModel.addElement( ( (IngredientInstancePanel) comp).getIngredient());
      }
    }
    routine.setIngredientsModel(ingredientsModel);
  }

  /**
   * Shows the selected shelf's description in the help pane and scrolls it to the top. Deselection
   * events are ignored.
   */
  private void onModuleSelected(ItemEvent e) {
    // Display the new ingredient's help info
    if (e.getStateChange() == ItemEvent.SELECTED) {
      // The selected objects come from the event's source, and only a first item that is an
      // IngredientShelf is shown.
      Object[] items = e.getItemSelectable().getSelectedObjects();
      if (items != null && items.length > 0) {
        if (items[0] instanceof IngredientShelf) {
          IngredientShelf shelf = (IngredientShelf)items[0];
          helpPane.setText(shelf.getDescription());
          helpPane.setCaretPosition(0);
          helpPane.repaint();
        }
      }
    }
    if (e.getItem() != null && e.getItem() instanceof Routine) {
    }
  }

  /**
   * Loads a stored routine's ingredients into the grid in list order. Each one is matched to the
   * first shelf whose isShelf accepts it; an ingredient with no matching shelf is skipped with no
   * panel created.
   */
  void mergeRoutine(Routine routine) {
    DefaultListModel ingredientsModel =
        routine.getIngredientsModel();
    // this assumes that creation order will match the list
    Vector phase2s = new Vector(ingredientsModel.getSize());
    // Phase one creates and registers every panel. Phase two fills panels from their stored
    // ingredients only after all of them are in the chain and goto lists.
    for (int ii = 0; ii < ingredientsModel.getSize(); ++ii) {
      Ingredient ingredient = (Ingredient)ingredientsModel.
                              getElementAt(ii);
      // The chooser model is re-read for each ingredient, and its shelves are tested in the order
      // the constructor added them.
      DefaultComboBoxModel chooserModel = (DefaultComboBoxModel)moduleCombo.getModel();
      for (int jj = 0; jj < chooserModel.getSize(); ++jj) {
        IngredientShelf shelf = (IngredientShelf)chooserModel.getElementAt(jj);
        if (shelf.isShelf(ingredient)) {
          // create a display based on this entry (without any setting context)
          append2ndPhase phase2 = appendIngredient(shelf, ingredient);
          if (phase2 != null) {
            phase2s.add(phase2);
          }
          break;
        }
      }
    }
    // Now that we've set things up, do pass2s.
    for (int ii = 0; ii < phase2s.size(); ++ii) {
      ( (append2ndPhase) phase2s.elementAt(ii)).runPhase2();
    }
  }

  /**
   * Sets only the field. The name is used to find or create the target routine when Apply or Ok
   * runs updateInContext.
   */
  void setRoutineName(String name) {
    routineNameField.setText(name);
  }

  /**
   * Replaces the description text and repaints the pane; nothing is stored until Apply or Ok.
   */
  void setRoutineDescription(String description) {
    descriptionPane.setText(description);
    descriptionPane.repaint();
  }

  /**
   * Saves to the Context and leaves the window open.
   */
  private void onApply(ActionEvent e) {
    updateInContext();
  }

  /**
   * Saves first, then disposes the window if one was set.
   */
  private void onOk(ActionEvent e) {
    updateInContext();
    closeWindow();
  }

  /**
   * Closes without saving, so grid edits stay out of the Context.
   */
  private void onCancel(ActionEvent e) {
    closeWindow();
  }

  private void closeWindow() {
    if (disposeWindow != null) {
      disposeWindow.dispose();
    }
  }

  /**
   * Window that Ok and Cancel dispose; may be left null.
   */
  void setDisposeWindow(Window disposeMe) {
    disposeWindow = disposeMe;
  }

  // Autoload text when they go off edit field so they dont have to press enter
  private void onColumnsFocusLost(FocusEvent e) {
    relayoutIngredients();
  }

  // Update text when they press enter
  private void onColumnsAction(ActionEvent e) {
    relayoutIngredients();
  }

  /**
   * Reads the column count from the text field. A positive integer is returned and stored in
   * displayColumns. Anything else, such as "0", "-2" or "abc", resets the field to "1" and returns
   * 1, so callers never see a column count below 1.
   */
  private int currentColumns() {
    int value = 1;
    String t = columnsField.getText();
    if (t != null) {
      try {
        value = Integer.parseInt(t);
        // Only positive values are accepted; zero or a negative value falls through to the reset
        // below.
        if (value > 0) {
          displayColumns = value;
          return value;
        }
      } catch (NumberFormatException ex) {
        // invalid input, fall back to the default value of 1
      }
    }
    columnsField.setText("1");
    return 1;
  }

  /**
   * A DefaultListModel whose getElementAt returns elements in sorted order, from a cached sorted
   * copy. Every mutator marks the copy dirty, and size queries are unchanged because only
   * getElementAt is overridden.
   */
  class SortedGetElementAt extends DefaultListModel {
    /**
     * True when the sorted copy may be stale. It starts true, so the first read always sorts.
     */
    private boolean dirty = true;
    private Object[] sortedItems = new Object[0];

    /**
     * The constructor is private to this nested class, so only DesignerPanel code can create these
     * models.
     */
    private SortedGetElementAt() {
    }

    /**
     * Lets outside code force a re-sort when element content changes without a list mutation, such
     * as an instance panel being renamed.
     */
    void makeDirty() {
      dirty = true;
    }

    /**
     * Each mutator below marks the copy dirty before delegating, so the next getElementAt
     * re-sorts.
     */
    public void add( int index, Object element ) {
      dirty = true;
      super.add(index, element);
    }
    public void addElement( Object obj ) {
      dirty = true;
      super.addElement(obj);
    }
    public void insertElementAt( Object obj, int index) {
      dirty = true;
      super.insertElementAt(obj, index);
    }
    public Object remove( int index ) {
      dirty = true;
      return super.remove(index);
    }
    public void removeAllElements() {
      dirty = true;
      super.removeAllElements();
    }
    public boolean removeElement( Object obj ) {
      dirty = true;
      return super.removeElement(obj);
    }
    public void removeElementAt( int index ) {
      dirty = true;
      super.removeElementAt(index);
    }
    public void removeRange( int fromIndex, int toIndex ) {
      dirty = true;
      super.removeRange(fromIndex, toIndex);
    }
    public Object set( int index, Object element ) {
      dirty = true;
      return super.set(index, element);
    }
    public void setElementAt( Object obj, int index) {
      dirty = true;
      super.setElementAt(obj, index);
    }
    public void setSize( int newSize ) {
      dirty = true;
      super.setSize(newSize);
    }
    /**
     * Snapshots the list with toArray and sorts that copy; the underlying insertion order is left
     * as it was.
     */
    synchronized private void sortItems() {
      sortedItems = toArray();
      if (sortedItems != null) {
        Arrays.sort(sortedItems,
                    new Comparator() {
          // Orders by each element's toString(). Nulls go last and '<'-prefixed entries come
          // first; numbers precede other text and compare by value; remaining text compares
          // case-insensitively with case-sensitive ties. For example, "b", "10", "<Hold>", "2",
          // "A" sort to "<Hold>", "2", "10", "A", "b".
          public int compare(Object first, Object second) {
            if (first == null && second != null) {
              return 1;
            }
            if (first != null && second == null) {
              return -1;
            }
            if (first == null && second == null) {
              return 0;
            }
            String firstText = first.toString();
            String secondText = second.toString();
            // A '<' prefix outranks anything without one. When both have it, the order falls
            // through to the number and text rules below.
            if (firstText.charAt(0) == '<') {
              if (secondText.charAt(0) != '<') {
                return -1;
              }
            }
            else if (secondText.charAt(0) == '<') {
              return 1;
            }
            // Each text is parsed as a double, so "2" sorts before "10" numerically rather than
            // textually.
            boolean firstIsNumber = true;
            boolean secondIsNumber = true;
            double firstNumber = 0;
            double secondNumber = 0;
            try {
              firstNumber = Double.parseDouble(firstText);
            }
            catch (NumberFormatException ignore) {
              firstIsNumber = false;
            }
            try {
              secondNumber = Double.parseDouble(secondText);
            }
            catch (NumberFormatException ignore) {
              secondIsNumber = false;
            }
            if (firstIsNumber && !secondIsNumber) {
              return -1;
            }
            if (!firstIsNumber && secondIsNumber) {
              return 1;
            }
            if (firstIsNumber && secondIsNumber) {
              return new Double(firstNumber).compareTo(new Double(secondNumber));
            }
            // Case-sensitive compare breaks ties, so "a" and "A" get a fixed relative order
            // instead of comparing equal.
            int cmp = firstText.compareToIgnoreCase(secondText);
            if (cmp != 0) {
              return cmp;
            }
            return firstText.compareTo(secondText);
          }
        }
            );
      }
    }

    /**
     * Re-sorts on the first read after any mutation or makeDirty. It clears the flag, then returns
     * the element at that position in the sorted copy.
     */
    synchronized public Object getElementAt(int index) {
      if (dirty) {
        sortItems();
      }
      dirty = false;
      // The list reports elements in sorted order rather than insertion order, so index names a
      // position in the sorted copy; the copy is rebuilt only when something marked the list dirty
      // since the last read.
      return sortedItems[index];
    }
  }
  /**
   * Lazily filled Class caches, shared by all designers and used by the shelves' isShelf checks.
   */
  static Class multiAGateIngredientClass;
  static Class multiAIngredientClass;
  static Class gateFromIngredientClass;
  static Class gateIngredientClass;
  static Class extTriggerIngredientClass;
  static Class channelIngredientClass;
  static Class rawIngredientClass;
  static Class pulseIngredientClass;
  static Class timeGotoIngredientClass;
  static Class setValueIngredientClass;
  static Class rampIngredientClass;
  static Class multiARampIngredientClass;
  /**
   * Turns a missing class into a NoClassDefFoundError that keeps the original message, so isShelf
   * needs no checked-exception handling.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }  catch( ClassNotFoundException ex ) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}
