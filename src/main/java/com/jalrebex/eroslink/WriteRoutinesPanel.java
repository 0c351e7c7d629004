package com.jalrebex.eroslink;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.EOFException;

import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class WriteRoutinesPanel extends JPanel {

    private static final boolean DEBUG = false;

    private GridBagLayout mainLayout = new GridBagLayout();
    private JPanel storagePanel = new JPanel();
    private JComboBox routineComboBox = new JComboBox();
    private GridBagLayout storagePanelLayout = new GridBagLayout();
    private JRadioButton permanentButton = new JRadioButton();
    private JRadioButton scratchPadButton = new JRadioButton();
    private JButton storeInBoxButton = new JButton();
    private JLabel routineLabel = new JLabel();
    private ButtonGroup storageGroup = new ButtonGroup();
    private JScrollPane descriptionScroll = new JScrollPane();
    private JPanel routineButtonPanel = new JPanel();
    private JButton deleteRoutineButton = new JButton();
    private JButton editRoutineButton = new JButton();
    private GridBagLayout routineButtonPanelLayout = new GridBagLayout();
    private JButton newRoutineButton = new JButton();
    Context context;
    private JPanel presetPanel = new JPanel();
    private JComboBox presetComboBox = new JComboBox();
    private GridBagLayout presetPanelLayout = new GridBagLayout();
    private JPanel presetListPanel = new JPanel();
    private GridBagLayout presetListPanelLayout = new GridBagLayout();
    private JList routineNamesList = new JList();
    private JScrollPane routineNamesScroll = new JScrollPane();
    private JButton newPresetButton = new JButton();
    private JButton deletePresetButton = new JButton();
    private JButton tryButton = new JButton();
    private JButton addToPresetButton = new JButton();
    private JPanel routineOrderPanel = new JPanel();
    private GridBagLayout routineOrderPanelLayout = new GridBagLayout();
    private JLabel userNLabel = new JLabel();
    private JButton downButton = new JButton();
    private JButton upButton = new JButton();
    private JButton removeButton = new JButton();
    private JLabel user1Label = new JLabel();
    // one listener object is shared by all routines; it is moved to
    // whichever routine is currently selected
    private PropertyChangeListener descriptionListener =
        new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            Routine r = selectedRoutine();
            // The description is taken from the current selection, not from the event source, so a
            // change on a routine that is not selected still shows the selected routine's text.
            descriptionPane.setText( (r == null) ?
                "" : r.getDescription());
            descriptionPane.repaint();
        }
    };
    private Status statusProvider = null; // keeps status provider
    private Preset previousPreset = null;
    private boolean selectingPreset = false;

    private JTextPane descriptionPane = new JTextPane();

    private Routine listenedRoutine = null;
    private String notice = "IdenChen Detection: If you are reading this, " +
        " or otherwise cognitively processing it, You are in violation of the license agreement." +
        " Many man hours were invested in this program by people who love what they do," +
        " and who wanted to bring you better capabilities than What has been available " +
        "in the the past. We're not some megacorp that spends more on sticky notes than " +
        "the budget of some 3rd world nations. Please don't steal this software, its significant to us.";

    
    public WriteRoutinesPanel() {
        try {
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
      IdenChen d = new IdenChen(6L,7L);
      long res = d.update(6L,7L,35L,notice);
      if (res != 251)
        throw new Error("Please install the program properly and legally.");
    }

    void jbInit() throws Exception {
        this.setLayout(mainLayout);
        storagePanel.setLayout(storagePanelLayout);
        permanentButton.setToolTipText("routines will be stored in the device's permanent memory. previous user routines will be erased.");
        permanentButton.setSelected(true);
        permanentButton.setText("Permanent");
        scratchPadButton.setToolTipText("routines will be stored in temporary memory; once power is cycled on the device, it will revert to the last permanently stored routines.");
        scratchPadButton.setText("Scratch Pad");
        storeInBoxButton.setToolTipText("Send this preset's routines to the device, in order, until there is no room left");
        storeInBoxButton.setText("Store In Box");
        storeInBoxButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                storeInBoxButton_actionPerformed(e);
            }
        });
        routineLabel.setText("Routine");
        deleteRoutineButton.setToolTipText("Delete the currently selected routine");
        deleteRoutineButton.setText("Delete");
        deleteRoutineButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteRoutineButton_actionPerformed(e);
            }
        });
        editRoutineButton.setToolTipText("Edit the currently selected routine");
        editRoutineButton.setText("Edit");
        editRoutineButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editRoutineButton_actionPerformed(e);
            }
        });
        routineButtonPanel.setLayout(routineButtonPanelLayout);
        newRoutineButton.setToolTipText("Create a new routine");
        newRoutineButton.setText("New");
        newRoutineButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                newRoutineButton_actionPerformed(e);
            }
        });
        routineComboBox.setToolTipText("Available routines");
        routineComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                routineComboBox_itemStateChanged(e);
            }
        });
        presetPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.
            RAISED, Color.white, new Color(142, 142, 142)), "Presets"));
        presetPanel.setLayout(presetPanelLayout);
        presetListPanel.setLayout(presetListPanelLayout);
        newPresetButton.setToolTipText("Make a new preset");
        newPresetButton.setText("New");
        newPresetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                newPresetButton_actionPerformed(e);
            }
        });
        deletePresetButton.setToolTipText("delete currently selected preset (routines will not be deleted)");
        deletePresetButton.setText("Delete");
        deletePresetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                presetDeleteButton_actionPerformed(e);
            }
        });
        tryButton.setToolTipText("Will send the currently selected routine to the device as user 1 in the scratchpad");
        tryButton.setText("Try");
        tryButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tryButton_actionPerformed(e);
            }
        });
        addToPresetButton.setToolTipText("Add the currently selected routine to the currently selected preset (or creates a new preset if necessary)");
        addToPresetButton.setText("Add to preset");
        addToPresetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addToPresetButton_actionPerformed(e);
            }
        });
        routineOrderPanel.setLayout(routineOrderPanelLayout);
        userNLabel.setText("User n");
        downButton.setToolTipText("Move hilighted routine down");
        downButton.setText("Down");
        downButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                downButton_actionPerformed(e);
            }
        });
        upButton.setToolTipText("move hilighted routine up");
        upButton.setText("Up");
        upButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                upButton_actionPerformed(e);
            }
        });
        removeButton.setToolTipText("remove hilighted routine from preset");
        removeButton.setText("Remove");
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeButton_actionPerformed(e);
            }
        });
        user1Label.setText("User 1");
        presetComboBox.setToolTipText("The currently selected preset");
        presetComboBox.setEditable(true);
        presetComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                presetComboBox_itemStateChanged(e);
            }
        });
        routineNamesList.setToolTipText(
            "A list of routines in the currently selected preset from first to last");
        routineNamesList.setSelectionMode(ListSelectionModel.
                                          SINGLE_SELECTION);
        descriptionPane.setToolTipText(
            "A description of the currently selected routine");
        descriptionPane.setEditable(false);
        this.add(storagePanel,
                 new GridBagConstraints(0, 5, 3, 1, 0.0, 0.0
                                        , GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
        storagePanel.add(scratchPadButton,
                         new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                                , GridBagConstraints.CENTER
                                                , GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 4), 0, 0));
        storagePanel.add(storeInBoxButton,
                         new GridBagConstraints(2, 0, 1, 2, 0.0, 0.0
                                                , GridBagConstraints.SOUTHEAST
                                                , GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
        storagePanel.add(permanentButton,
                         new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                                , GridBagConstraints.CENTER
                                                , GridBagConstraints.NONE,
                                                new Insets(0, 4, 0, 4), 0, 0));
        this.add(routineComboBox,
                 new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                                        , GridBagConstraints.WEST
                                        , GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));
        this.add(routineLabel,
                 new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                        , GridBagConstraints.EAST,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
        this.add(descriptionScroll,
                 new GridBagConstraints(0, 2, 3, 1, 1.0, 1.0
                                        , GridBagConstraints.CENTER
                                        , GridBagConstraints.BOTH,
                                        new Insets(0, 0, 0, 0), 0, 0));
        descriptionScroll.getViewport().add(descriptionPane, null);
        this.add(routineButtonPanel,
                 new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
                                        , GridBagConstraints.CENTER
                                        , GridBagConstraints.BOTH,
                                        new Insets(0, 0, 0, 0), 0, 0));
        routineButtonPanel.add(editRoutineButton,
                               new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                                , GridBagConstraints.CENTER, GridBagConstraints.
                                NONE, new Insets(0, 0, 0, 0), 0, 0));
        routineButtonPanel.add(deleteRoutineButton,
                               new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                                , GridBagConstraints.CENTER, GridBagConstraints.
                                NONE, new Insets(0, 0, 0, 0), 0, 0));
        routineButtonPanel.add(newRoutineButton,
                               new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                                , GridBagConstraints.CENTER, GridBagConstraints.
                                NONE, new Insets(0, 0, 0, 0), 0, 0));
        routineButtonPanel.add(tryButton,
                               new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                , GridBagConstraints.CENTER, GridBagConstraints.
                                NONE, new Insets(0, 0, 0, 0), 0, 0));
        routineButtonPanel.add(addToPresetButton,
                               new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                , GridBagConstraints.CENTER, GridBagConstraints.
                                NONE, new Insets(0, 0, 0, 0), 0, 0));
        storageGroup.add(scratchPadButton);
        storageGroup.add(permanentButton);
        this.add(presetPanel,
                 new GridBagConstraints(0, 3, 2, 1, 1.0, 0.1
                                        , GridBagConstraints.CENTER
                                        , GridBagConstraints.BOTH,
                                        new Insets(0, 0, 0, 0), 0, 0));
        presetPanel.add(presetComboBox,
                        new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                                               , GridBagConstraints.CENTER
                                               , GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
        presetPanel.add(presetListPanel,
                        new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0
                                               , GridBagConstraints.CENTER
                                               , GridBagConstraints.BOTH,
                                               new Insets(0, 0, 0, 0), 0, 0));
        presetListPanel.add(routineNamesScroll,
                        new GridBagConstraints(0, 0, 1, 3, 1.0, 1.0
                                               , GridBagConstraints.CENTER
                                               , GridBagConstraints.BOTH,
                                               new Insets(0, 0, 0, 0), 0, 0));
        presetPanel.add(newPresetButton,
                        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                               , GridBagConstraints.CENTER
                                               , GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
        presetPanel.add(deletePresetButton,
                        new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                                               , GridBagConstraints.CENTER
                                               , GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
        routineNamesScroll.getViewport().add(routineNamesList, null);
        presetListPanel.add(routineOrderPanel,
                        new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0
                                               , GridBagConstraints.WEST
                                               , GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
        routineOrderPanel.add(downButton,
                              new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                                   , GridBagConstraints.WEST, GridBagConstraints.
                                   HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        routineOrderPanel.add(upButton,
                              new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                   , GridBagConstraints.WEST, GridBagConstraints.
                                   HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        routineOrderPanel.add(removeButton,
                              new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                   , GridBagConstraints.WEST, GridBagConstraints.
                                   HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        presetListPanel.add(user1Label,
                               new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                    , GridBagConstraints.NORTHWEST,
                                    GridBagConstraints.NONE,
                                    new Insets(0, 0, 0, 0), 0, 0));
        presetListPanel.add(userNLabel,
                               new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
                                    , GridBagConstraints.SOUTHWEST,
                                    GridBagConstraints.NONE,
                                    new Insets(0, 0, 0, 0), 0, 0));
    }

    void setContext(Context c) {
        context = c;
        // give the comboboxes model backed by the appropriate context lists
        routineComboBox.setModel(new ReferenceComboBoxModel(c.getRoutineModel()));
        // hack to fix bug in sun-supplied get selected method
        routineComboBox.getModel().addListDataListener(new
            Bug_4741130_ListDataListener(routineComboBox));
        presetComboBox.setModel(new ReferenceComboBoxModel(c.getPresetModel()));
        // hack to fix bug in sun-supplied get selected method
        presetComboBox.getModel().addListDataListener(new
            Bug_4741130_ListDataListener(presetComboBox));
    }

    /**
     * Set the currently selected preset in the preset
     * comboBox. The operation will attempt to set a null preset
     * to the first element in the list, if it is available.
     * @param p A Preset to set combo box to display
     */
    void setCurrentPreset(Preset p) {
        ComboBoxModel cbm = presetComboBox.getModel(); // syntactic sugar
        // hack to set initial current if not already set
        if (!(null != p) && (cbm.getSize() > 0))
            p = (Preset) cbm.getElementAt(0);
        if (null != p) {
            cbm.setSelectedItem(p);
            // the list is not updated by the combo box itself
            routineNamesList.setModel(p.getRoutineNamesModel());
        }
        else { // set selected to null and clear routine names list
            // Selecting null makes selectedPreset return null afterwards.
            cbm.setSelectedItem(null); // just clears prompt
            routineNamesList.setModel(new DefaultListModel()); // set empty model
        }
    }

    /**
     * Get the currently selected preset in the preset comboBox
     * @return selected preset, else null if no preset is selected
     * @see #setCurrentPreset
     */
    private Preset selectedPreset() {
        Object o = presetComboBox.getModel().getSelectedItem();
        return (o instanceof Preset) ? (Preset) o : null;
    }

    /**
     * Set the current routine (ie the selected object in the combo edit box)
     * @param r the routine to select, or null to select the first one
     */
    void setCurrentRoutine(Routine r) {
        ComboBoxModel cbm = routineComboBox.getModel();
        // hack to set initial current if not already set
        if (!(null != r) && (cbm.getSize() > 0)) {
            r = (Routine) cbm.getElementAt(0);
        }
        if (null != r) {
            // note that the item listener adjusts the description pane
            cbm.setSelectedItem(r);
        }
        else { // null out the description
            descriptionPane.setText("");
            descriptionPane.repaint();
        }
    }

    /**
     * Get the currently selected routine in the routine comboBox
     * @return selected routine, else null if no routine is selected
     * @see #setCurrentRoutine
     */
    private Routine selectedRoutine() {
        Object o = routineComboBox.getModel().getSelectedItem();
        return (o instanceof Routine) ? (Routine) o : null;
    }

    /**
     * Set the status provider. <p>
     * This allows the developer to push an object into the panel
     * that can tell it how to display messages in a status bar.
     * @param sp An object which implements the #Status interface
     */
    public void setStatusProvider(Status sp) {
        statusProvider = sp; // keep reference so statusbar can be used later too
    }

    /**
     * Resolves all the routines in the selected preset into modules,
     * adds them to a module set and sends it to the stim box.
     * @param isPermanent true to store in permanent memory, false for the scratch pad
     */
    void sendPresetToBox(boolean isPermanent) {
        if (null != statusProvider)
            statusProvider.writeStatusBar("Beginning routine download");
        DefaultListModel labels = new DefaultListModel();
        DefaultListModel values = new DefaultListModel();
        Preset p = selectedPreset(); // cache current for speed
        // attempt to set selected preset to list top if its null
        if (null == p) {
            setCurrentPreset(null);
            p = selectedPreset();
            if (null == p) {
                statusProvider.writeStatusBar("There are no routines to download");
                return; // nothing to download so we do nothing
            }
        }
        Object[] routineNames = p.getRoutineNamesModel().toArray();
        // check if there is any routines in preset
        if (null == routineNames || routineNames.length < 1) {
            statusProvider.writeStatusBar("There are no routines to download");
            return; // nothing to download so we do nothing
        }
        // let the stim box report its progress in our status bar
        if (null != statusProvider) {
            // The stim box is given this status bar only while the panel is on screen.
            if (isShowing()) {
                context.getStimBox().setStatusProvider(statusProvider);
            }
        }
        boolean successfullyGenerated = true;
        ET312.ModuleSet ms = null;
        try {
            // labels and values start empty and are filled by generateRoutine for every routine
            // added to this set.
            ms = context.getStimBox().createModuleSet(isPermanent, labels, values);
        }
        catch (EOFException eof) {
            // the module set could not be created
            successfullyGenerated = false;
        }
        // iterate over the routine names in order and add them
        boolean generatedAtLeastOne = false;
        boolean problem = false;
        // The loop stops as soon as a module set add fails. Position i in the preset becomes user
        // slot i + 1, so the first listed routine is user 1.
        for (int i = 0; (i < routineNames.length) && successfullyGenerated; i++) {
            Routine r = context.getRoutine( (String) routineNames[i]);
            // A missing or empty routine does not stop the loop, but it sets problem, and then
            // nothing at all is sent.
            if (null == r || null == r.getIngredientsModel() || r.getIngredientsModel().getSize() <= 0) { 
                // dont attempt adding if module list is empty
                problem=true;
                continue;
            }
            String entryLabel = generateRoutine(r, labels, values);
            if (null != entryLabel) {
                // A false result both ends the loop and blocks the send below.
                successfullyGenerated = ms.add(entryLabel, i + 1);
                generatedAtLeastOne = true;
            }
        }
        // only send if every routine was generated successfully
        if (successfullyGenerated && generatedAtLeastOne && !problem) {
            sendModuleSet(ms);
        }
        else {
          String message[];
          // The empty-routine message takes precedence over the loop message whenever both apply.
          if(problem) {
            message = new String[2];
            message[0] = "There was a problem generating your routines,";
            message[1] = "You have a routine with no modules in it.";
          }
          else if (null == ms) {
            // the module set could not be created
            message = new String[1];
            message[0] = "Communication with your device failed, nothing was sent.";
          }
          else {
            message = new String[3];
            message[0] = "There was a problem generating your routines, check to";
            message[1] = "make sure you do not have a loop formed with and-then";
            message[2] = "references.";
          }
          
          // put up a nice dialog
          JOptionPane.showMessageDialog(this, message,
                                        "Routine generation failure",
                                        JOptionPane.
                                        INFORMATION_MESSAGE);
        }
    }

    /**
     * Stores the selected preset in permanent or scratch pad memory.
     * @see #sendPresetToBox
     * @param e the action event
     */
    void storeInBoxButton_actionPerformed(ActionEvent e) {
        // The radio group keeps exactly one of the two buttons selected. Permanent is the default
        // set in jbInit.
        sendPresetToBox(permanentButton.isSelected());
    }

    /**
     * Generates the low level code of every ingredient of a routine.
     * @param r the routine to generate
     * @param labels receives the generated labels
     * @param values receives the generated values
     * @return the label of the first module, or of the user 1 module if there is one
     */
    private String generateRoutine(Routine r, DefaultListModel labels, DefaultListModel values) {
        DefaultListModel ingredients = r.getIngredientsModel();
        if (ingredients == null)
            return null;
        // set to name of first module added, or the user 1 module (if there is one)
        String label = null;
        // for each Ingredient in the model
        for (int idx = 0; idx < ingredients.getSize(); idx++) {
            // get, cast, use.
            Object o = ingredients.getElementAt(idx);
            if (!(o instanceof Ingredient)) {
               // there is something wrong in the routine 
            }
            // This cast throws ClassCastException for any element that is not an Ingredient.
            Ingredient ingredient = (Ingredient) o;
            // Every ingredient writes its code into the shared labels and values lists under the
            // routine's name.
            ingredient.genLowLevel(r.getName(), labels, values);
            // The returned label is the routine name followed by the first ingredient's instance
            // name. An ingredient whose instance name is "1" overrides it, and the last such
            // ingredient wins. For example, routine "Wave" with ingredients "a" and "1" gives
            // "Wave1".
            if (idx == 0 && label == null) {
                label = r.getName() + ingredient.getInstanceName();
            }
            if (ingredient.getInstanceName().equals("1")) {
                label = r.getName() + ingredient.getInstanceName();
            }
        }
        return label;
    }

    /**
     * Find the next available "Preset nn", where
     * nn is one higher than the largest number already in use.
     * @return a unique String to be used for a new preset.
     */
    private String nextPresetName() {
        // iterate over the context preset model to find the first unique
        // "Preset nn" string available
        DefaultListModel m = context.getPresetModel();
        // The counter starts at 0, so with no numbered presets the result is "Preset 0". With
        // "Preset 3" and "Preset 7" it becomes 8, which gives "Preset 8".
        long counter = 0L;
        for (int i = 0; i < m.size(); i++) {
            Preset p = (Preset) m.getElementAt(i);
            try {
                if (null != p && p.getName().startsWith("Preset ") &&
                    p.getName().length() > 7) {
                    String numberText = p.getName().substring(7);
                    long n = Long.parseLong(numberText);
                    // Negative numbers parse, but they never raise the counter. Names like "Preset
                    // x" are skipped by the catch below.
                    if (n >= counter) counter = n + 1; // we actually want to generate
                    // 1 higher than current maximum
                }
            }
            catch (NumberFormatException nfe) { // ignore if not castable to number
            }
        }
        return "Preset " + counter;
    }

    /**
     * Finds an element in context's preset model having the given name
     * @param name Name of the preset to find
     * @return the preset, else null if none exists
     */
    private Preset findPreset(String name) {
        DefaultListModel m = context.getPresetModel();
        for (int i = 0; i < m.size(); i++) {
            Preset p = (Preset) m.getElementAt(i);
            // compareTo equal to 0 is an exact, case-sensitive match. The first match in list
            // order is returned.
            if (null != p && p.getName().compareTo(name) == 0) {
                return p;
            }
        }
        return null;
    }

    /**
     * Creates a new preset. The preset is added to the end of
     * the list of presets and set to currently selected object.
     */
    private void addPreset() {
        DefaultListModel m = context.getPresetModel();
        Preset p = new Preset();
        p.setName(nextPresetName());
        // The preset is appended before it is selected, because the combo box model shows the
        // context's preset list.
        m.addElement(p);
        setCurrentPreset(p);
    }

    /**
     * Adds the object currently selected in the routine combo box
     * to the currently selected preset. If there are no presets or none
     * is selected, one is created and added to context list model.
     */
    private void addRoutineToPreset() {
        // if there are no presets or none is selected, make one
        if (context.getPresetModel().size() < 1 ||
            presetComboBox.getSelectedItem() == null) {
            addPreset();
        }
        Preset p = selectedPreset();
        Routine r = selectedRoutine(); // get our selected routine
        if (p == null || r == null)
          return; // cant add if no target
        // add selected routine to this preset
        p.addRoutineName(r);
    }

    /**
     * Create a new preset with the name "Preset nn" where nn is
     * one higher than the largest number already used in a preset name.
     * @see #addPreset()
     * @param e the action event
     */
    private void newPresetButton_actionPerformed(ActionEvent e) {
        addPreset();
    }

    /**
     * Add the routine selected in the routines combobox to the preset
     * selected in the preset combobox.
     * @see #addRoutineToPreset
     * @param e the action event
     */
    private void addToPresetButton_actionPerformed(ActionEvent e) {
        addRoutineToPreset();
    }

    /**
     * Keeps the editable preset combo box consistent. A deselected preset
     * is remembered; a typed name that is not used yet renames the
     * remembered preset, otherwise the remembered preset is selected again.
     * @param e The item state changed event object provided by the host listener
     */
    synchronized void presetComboBox_itemStateChanged(ItemEvent e) {
        // Re-entry guard. setCurrentPreset calls setSelectedItem, which fires this listener again
        // on the same thread; without the flag a rename or revert would recurse.
        if (selectingPreset) {
            return;
        }
        selectingPreset = true;
        // A combo box change arrives as a DESELECTED event for the old item and then a SELECTED
        // event for the new one. The deselected preset is kept so a typed name can be applied to
        // it.
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            if (e.getItem() instanceof Preset) {
                // store object for future use
                previousPreset = (Preset) e.getItem();
            }
        }
        else { // else we are selecting
            // either an existing preset or a string typed by the user
            Object o = presetComboBox.getModel().getSelectedItem();
            if (o instanceof Preset) {
                setCurrentPreset( (Preset) o);
            }
            else if (o instanceof String) {
                String s = (String) o;
                Preset p = findPreset(s);
                if (null == p) { // not already defined, we let you in
                    // rename the previous preset to the new name
                    if (null != previousPreset) {
                        // The remembered preset keeps its identity and only its name changes, so
                        // its routine list stays attached.
                        previousPreset.setName(s);
                        setCurrentPreset(previousPreset);
                    }
                }
                else { // name already in use, go back to the previous preset
                    // A duplicate name is rejected. The remembered preset is selected again and no
                    // rename happens.
                    if (null != previousPreset) {
                        setCurrentPreset(previousPreset);
                    }
                }
            }
        }
        // The flag is only cleared here. An exception thrown above would leave it set, and every
        // later preset selection event would then be ignored.
        selectingPreset = false;
    }

    /**
     * Resolves, generates and sends the passed in ModuleSet
     * to the stim box in a separate thread.
     * @param ms the module set to send
     */
    private void sendModuleSet(final ET312.ModuleSet ms) {
        // Resolving and sending run on a separate thread, so the device transfer does not block
        // the event thread.
        java.lang.Runnable r = new java.lang.Runnable() {
            public void run() { // generate the routine
                boolean resolved;
                try {
                    // If the device runs out of memory, this path shows its own dialog and sets resolved
                    // to false. That leads to the second, generic dialog below as well.
                    resolved = ms.resolve_and_generate();
                }
                catch (ET312.OutOfDeviceMemory e) {
                    // say that we cant generate
                    String message[] = new String[3];
                    message[0] = "There is insufficient memory in your device to perform";
                    message[1] = "the reqested action. Either reduce the number of routines";
                    message[2] = "you are trying to write, or perform an erase first.";
                    JOptionPane.showMessageDialog(WriteRoutinesPanel.this, message,
                                                  "Insufficient Memory",
                                                  JOptionPane.
                                                  INFORMATION_MESSAGE);
                    resolved = false;
                }
                if (resolved) { // if sucecssfully resolved
                    try {
                        // The send starts only after resolve_and_generate returned true.
                        ms.send();
                    }
                    catch (ET312.ResultWouldBeOutOfRange er) {
                        // say that we cant generate
                        String message[] = new String[3];
                        message[0] = "There are insufficient free user modes in your device to perform";
                        message[1] = "the reqested action. Either reduce the number of routines";
                        message[2] = "you are trying to write, or perform an erase first.";
                        JOptionPane.showMessageDialog(WriteRoutinesPanel.this, message,
                                "Insufficient Free Modes",
                                JOptionPane.
                                INFORMATION_MESSAGE);
                    }
                }
                else { // put up a second msgbox indicating that something bad happened
                    String message[] = new String[4];
                    message[0] = "There was a problem generating your routine, please";
                    message[1] = "check that all parameters within your modules are valid,";
                    message[2] = "In particular, that any targets of \"Do\" or \"And-then\"";
                    message[3] = "Make sense in the context you are trying to use them.";
                    JOptionPane.showMessageDialog(WriteRoutinesPanel.this, message,
                                                  "Error generating routine",
                                                  JOptionPane.
                                                  INFORMATION_MESSAGE);
                }
            }
        };
        // run the send function seperately
        Thread t = new Thread(r, "Send to box");
        t.start();
    }

    void sendRoutineToBox(boolean isPermanent) {
        // grab the current routine
        Routine r = selectedRoutine(); // cache current selection
        // attempt to set null from top of list selected
        if (null == r) {
            // As with presets, a null selection falls back to the first routine in the list.
            setCurrentRoutine(null);
            r = selectedRoutine();
            // nothing in combo box, cant download what not selected
            if (null == r) {
                JOptionPane.showMessageDialog(this,
                        new String[] {
                        "There is nothing selected to download"}
                        , "No routine to download",
                        JOptionPane.
                        INFORMATION_MESSAGE);
                return;
            }
        }
        // we have a routine to store, check its contents
        if (null == r.getIngredientsModel() ||
            r.getIngredientsModel().getSize() < 1) {
            JOptionPane.showMessageDialog(this,
                new String[] {
                "The routine is empty and cannot be downloaded"}
                , "Empty routine",
                JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // the routine should have stuff in it, generate
        if (null != statusProvider) {
            statusProvider.writeStatusBar("Beginning routine download");
        }
        DefaultListModel labels = new DefaultListModel();
        DefaultListModel values = new DefaultListModel();
        // let the stim box report its progress in our status bar
        if (null != statusProvider) {
            if (isShowing()) {
                context.getStimBox().setStatusProvider(statusProvider);
            }
        }
        // flag for success of generating routine
        boolean successfullyGenerated = true;
        ET312.ModuleSet ms = null;
        try {
            ms = context.getStimBox().createModuleSet(isPermanent, labels, values);
        }
        catch (EOFException eof) {
            // the module set could not be created
            successfullyGenerated = false;
        }
        // add the routine as user 1
        if (successfullyGenerated) {
            // generate its low level code
            String entryLabel = generateRoutine(r, labels, values);
            // A null label, meaning an empty ingredient list, ends the method silently with
            // nothing sent.
            if (null != entryLabel) {
                // A single routine is always placed in user slot 1.
                successfullyGenerated = ms.add(entryLabel, 1);
                if (successfullyGenerated)
                    sendModuleSet(ms);
                else { // put up a second msgbox indicating that something bad happened
                    JOptionPane.showMessageDialog(this,
                        new String[] {
                        "There was a problem generating your routines, check to",
                        "make sure you do not have a loop formed with and-then",
                        "references."}
                        , "Routine generation failure",
                        JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
            }
        }
        else {
            JOptionPane.showMessageDialog(this,
                new String[] {"Communication with your device failed, nothing was sent."},
                "Routine generation failure",
                JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private void tryButton_actionPerformed(ActionEvent e) {
    // false selects the scratch pad, so trying a routine never writes permanent memory.
    sendRoutineToBox(false); // puts up a dialog if there an issue
  }

    private void removeButton_actionPerformed(ActionEvent e) {
        Preset p = selectedPreset();
        if (null == p)
            return;
        DefaultListModel m = p.getRoutineNamesModel();
        if (null == m)
            return;
        int i = routineNamesList.getSelectedIndex();
        // -1 means nothing in the list is highlighted.
        if (i < 0)
            return;
        m.removeElementAt(i);
    }

    private void upButton_actionPerformed(ActionEvent e) {
        Preset p = selectedPreset();
        if (null == p)
            return;
        DefaultListModel m = p.getRoutineNamesModel();
        if (null == m)
            return;
        int i = routineNamesList.getSelectedIndex();
        // An index of 0 is the first element and -1 means no selection; neither can move up.
        if (i < 1)
            return; // cant move up the first or no element
        Object o = m.getElementAt(i);
        m.removeElementAt(i);
        // The element is removed and then inserted one place earlier, which swaps it with its
        // predecessor. The list selection is then moved to follow it.
        m.insertElementAt(o, i - 1);
        // attempt to reset selected position
        routineNamesList.setSelectedIndex(i - 1);
    }

    private void downButton_actionPerformed(ActionEvent e) {
        Preset p = selectedPreset();
        if (null == p)
            return;
        DefaultListModel m = p.getRoutineNamesModel();
        if (null == m)
            return;
        int i = routineNamesList.getSelectedIndex();
        // The last index is size - 1, so only indices up to size - 2 can move down. For example,
        // with 3 entries only 0 and 1 can move.
        if (i < 0 || i > (m.getSize() - 2)) {
            // cant move down a negative element
            //  cant move down if last element
            return;
        }
        Object o = m.getElementAt(i);
        m.removeElementAt(i);
        m.insertElementAt(o, i + 1);
        // attempt to reset selected position
        routineNamesList.setSelectedIndex(i + 1);
    }

    /**
     * Enables or disables the buttons according to the current selections.
     * @param isConnected true if routines may be sent to the device
     */
    void setGuiState(boolean isConnected) {
      if (null == context)
        newRoutineButton.setEnabled(false);
      else
        newRoutineButton.setEnabled(true);
      // This method can change the current selections as a side effect, by falling back to the
      // first preset and the first routine.
      if (null == selectedPreset())
        setCurrentPreset(null);
      if (null == selectedRoutine())
        setCurrentRoutine(null);
      // sort out the obvious stuff
      Preset p = selectedPreset();
      if (null != p) { // storeInBox
        // Storing needs a connected state and at least one routine in the preset.
        if (isConnected && null != p.getRoutineNamesModel() &&
            p.getRoutineNamesModel().getSize() > 0) {
          storeInBoxButton.setEnabled(true);
        }
        else {
          storeInBoxButton.setEnabled(false);
        }
        deletePresetButton.setEnabled(true);
        removeButton.setEnabled(true);
        DefaultListModel m = p.getRoutineNamesModel();
        // Reordering needs at least two routines.
        if (null != m && m.getSize() > 1) {
          upButton.setEnabled(true);
          downButton.setEnabled(true);
        }
        else {
          upButton.setEnabled(false);
          downButton.setEnabled(false);
        }
      }
      else {
        storeInBoxButton.setEnabled(false);
        deletePresetButton.setEnabled(false);
        removeButton.setEnabled(false);
        upButton.setEnabled(false);
        downButton.setEnabled(false);
      }
      Routine r = selectedRoutine();
      if(null != r) {
        if (isConnected) { // tryButton
          tryButton.setEnabled(true);
        }
        else {
          tryButton.setEnabled(false);
        }
        // A routine that contains any factory ingredient cannot be edited, though it can still be
        // deleted.
        if(isFactoryRoutine(r)) {
          editRoutineButton.setEnabled(false); // editRoutineButton
        }
        else {
          editRoutineButton.setEnabled(true);
        }
        deleteRoutineButton.setEnabled(true); // deleteRoutineButton
        if(null != p) { // addToPresetButton
          addToPresetButton.setEnabled(true);
        }
        else {
          addToPresetButton.setEnabled(false);
        }
      }
      else {
        tryButton.setEnabled(false);
        editRoutineButton.setEnabled(false);
        deleteRoutineButton.setEnabled(false);
        addToPresetButton.setEnabled(false);
      }
    }

    /**
     * Open the designer frame to let the user build a new routine.
     * @param e the action event
     */
    private void newRoutineButton_actionPerformed(ActionEvent e) {
        if (null != context) {
            // bring in the designer
            DesignerFrame.materialize(context);
        }
    }

    /**
     * Determine if a routine is a factory routine or not
     * @param r A routine to query
     * @return true if its a factory routine, else false
     */
    private boolean isFactoryRoutine(Routine r) {
        // a routine with any factory ingredient counts as a factory routine
        if (null == r)
            return false;
        DefaultListModel m = r.getIngredientsModel();
        if (null == m)
            return false;
        // iterate over the list and check for a factory ingredient
        for (int i = 0; i < m.getSize(); i++) {
            Object o = m.getElementAt(i);
            // One factory ingredient is enough to make the whole routine count as a factory
            // routine.
            if (o instanceof FactoryIngredient) {
                return true;
            }
        }
        return false; // there is a routine with all user defined ingredients
    }

    /**
     * Edit the selected routine in the designer. <p>
     * Factory routines cannot be edited; the user is informed
     * and the operation is cancelled.
     * @param e the action event
     */
    private void editRoutineButton_actionPerformed(ActionEvent e) {
        Routine r = selectedRoutine();
        if (null != r && null != context) {
            // factory routines cannot be edited
            if (isFactoryRoutine(r)) {
                JOptionPane.showMessageDialog(this,new String[] {"This routine cannot be edited"}
                      , "Routine generation failure",
                      JOptionPane.INFORMATION_MESSAGE);
               return;
            }
            // Editing opens the designer with this routine; a new routine opens it empty.
            DesignerFrame.materialize(context, r); // load designer with this routine
        }
    }

    /**
     * Moves the description listener to the newly selected routine
     * and shows its description.
     * @param e the item event
     */
    private void routineComboBox_itemStateChanged(ItemEvent e) {
        if (null != listenedRoutine) {
            listenedRoutine.removeDescriptionListener(descriptionListener);
        }
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            // stop listening to the deselected routine
            if (e.getItem() instanceof Routine) {
                Routine r = (Routine) e.getItem();
                r.removeDescriptionListener(descriptionListener);
            }
        }
        else if (e.getStateChange() == ItemEvent.SELECTED) {
            // show the description of the selected routine and listen to it
            Object[] selected = e.getItemSelectable().getSelectedObjects();
            // getSelectedObjects on the combo box holds at most the selected item. Non-routine
            // items leave the description unchanged.
            if (null != selected && selected.length > 0 && selected[0] instanceof Routine) {
                Routine r = (Routine) selected[0];
                descriptionPane.setText(r.getDescription());
                descriptionPane.repaint(); // need this to show
                // The shared description listener is attached to the newly selected routine. The
                // DESELECTED branch above detaches it from the old one.
                r.addDescriptionListener(descriptionListener);
            }
        }
    }

    /**
     * Delete the currently selected routine.
     * @param e the action event
     */
    private void deleteRoutineButton_actionPerformed(ActionEvent e) {
        Routine r = selectedRoutine();
        if(null == r) return;
        // Routines are deleted by name in the context. The combo box then falls back to the first
        // remaining routine.
        context.deleteRoutine(r.getName());
        setCurrentRoutine(null);
    }

    /**
     * Delete the currently selected preset
     * @param e the action event
     */
    void presetDeleteButton_actionPerformed(ActionEvent e) {
      Preset p = selectedPreset(); // cache for speed
      if(null == p) return;
      // Deleting a preset removes only the preset; its routines stay. The selection then moves to
      // the first remaining preset.
      context.deletePreset(p.getName());
      setCurrentPreset(null);
    }
}
