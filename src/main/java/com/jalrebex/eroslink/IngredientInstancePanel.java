package com.jalrebex.eroslink;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.text.Document;

/**
 *
 * This class wraps around an IngredientPanel to make a "partial" ingredient
 * specifying module
 *
 */
public class IngredientInstancePanel extends JPanel {

    private static Class moveListenerClass;
    private javax.swing.event.EventListenerList moveListeners = new javax.swing.event.EventListenerList();
    private MoveEvent moveEvent;

    public void addMoveListener(MoveListener l) {
        // The listener type is resolved by name on first use and cached in moveListenerClass. Add,
        // remove and fire must all use this same Class key.
        moveListeners.add(moveListenerClass == null ?
                                moveListenerClass = loadClass ("com.jalrebex.eroslink.IngredientInstancePanel$MoveListener") : moveListenerClass, l);
    }

    public void removeMoveListener(MoveListener l) {
        moveListeners.remove(moveListenerClass == null ?
                                   moveListenerClass = loadClass ("com.jalrebex.eroslink.IngredientInstancePanel$MoveListener") : moveListenerClass,
                             l);
    }

    /**
     * Listeners run in reverse order of registration, so the most recently added one hears the
     * move first. One MoveEvent is created lazily, only once a listener exists, and is reused for
     * every later move.
     */
    private void fireMove(Direction where) {
        Object[] listeners = moveListeners.getListeners(moveListenerClass == null ?
                moveListenerClass = loadClass ("com.jalrebex.eroslink.IngredientInstancePanel$MoveListener") : moveListenerClass);
        if (moveEvent == null && listeners.length > 0) {
            moveEvent = new MoveEvent(this);
        }

        for (int i = listeners.length - 1; i >= 0; i -= 1) {
            ( (MoveListener) listeners[i]).move(moveEvent, where);
        }
    }

    private VetoableChangeSupport vetoableChangeSupport = new VetoableChangeSupport(this);
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    public void addInstanceNameListener(VetoableChangeListener l) {
        vetoableChangeSupport.addVetoableChangeListener("instanceName", l);
    }

    public void removeInstanceNameListener(VetoableChangeListener l) {
        vetoableChangeSupport.removeVetoableChangeListener("instanceName", l);
    }

    public void addInstanceNameListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener("instanceName", l);
    }

    public void removeInstanceNameListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener("instanceName", l);
    }

    private GridBagLayout panelLayout = new GridBagLayout();
    private JLabel nameLabel = new JLabel();
    private JTextField instanceNameField = new JTextField();

    /**
     * The last committed instance name; the field is reset to it when a change
     * is vetoed
     */
    private String committedInstanceName = "";
    private JLabel alsoDoLabel = new JLabel();
    private JComboBox alsoDoComboBox = new JComboBox();
    private JButton removeButton = new JButton();
    private TitledBorder titledBorder;
    private IngredientPanel ingredientPanel;
    private Document document;
    private Timer repaintTimer = null;
    private TimerTask repaintTask = null;
    private JPanel controlPanel = new JPanel();
    private BasicArrowButton leftButton = new BasicArrowButton(SwingConstants.WEST);
    private BasicArrowButton upButton = new BasicArrowButton(SwingConstants.NORTH);
    private GridBagLayout controlLayout = new GridBagLayout();
    private BasicArrowButton rightButton = new BasicArrowButton(SwingConstants.EAST);
    private BasicArrowButton downButton = new BasicArrowButton(SwingConstants.SOUTH);
    private JButton colorButton = new JButton();
    private JPanel modulePanel = new JPanel();
    private GridBagLayout modulePanelLayout = new GridBagLayout();
    private JPanel fieldsPanel = new JPanel();
    private GridBagLayout fieldsLayout = new GridBagLayout();
    /** The singleton color chooser */

    private static JColorChooser colorChooser = null;

    private boolean useDefaultBackgroundColor = true;

    public IngredientInstancePanel() {
        // Any exception from building the layout is printed and the panel is still constructed.
        try {
            jbInit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    void jbInit() throws Exception {
        titledBorder = new TitledBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.white, new Color(95, 95, 95), new Color(137, 137, 137)), "Module");
        document = instanceNameField.getDocument();
        nameLabel.setText("Name");
        this.setLayout(panelLayout);
        instanceNameField.setToolTipText("What to name this module"+"; 1 is first, upper left is first if none is named 1");
        instanceNameField.setText("jTextField1");

        // Initial committed name

        this.committedInstanceName = "jTextField1";

        instanceNameField.addActionListener(
            new ActionListener() {

            /**
             * Use the newly entered text as the name
             * @param e An ActionEvent
             */

            public void actionPerformed(ActionEvent e) {
                instanceNameTextField_actionPerformed(e);
            }
        });

        // Leaving the field commits the name just as pressing Enter does.
        instanceNameField.addFocusListener(
            new FocusAdapter() {

            /**
             * Commit the text when we lose the focus
             * @param e A FocusEvent
             */

            @Override
            public void focusLost(FocusEvent e) {
                onInstanceNameFocusLost(e);
            }
        });
        alsoDoLabel.setText("Also do");
        removeButton.setToolTipText("Remove this module, and references to this module");
        removeButton.setText("Remove");
        this.setBorder(titledBorder);
        // Every edit, before any commit, schedules a delayed repaint of the whole root pane.
        document.addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                onInsertUpdate(e);
            }

            public void removeUpdate(DocumentEvent e) {
                onRemoveUpdate(e);
            }

            public void changedUpdate(DocumentEvent e) {
                onChangedUpdate (e);
            }
        });
        leftButton.setToolTipText("Move this module left in the display");
        leftButton.setText("L");
        leftButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveLeft(e);
            }
        });
        upButton.setToolTipText("Move this module up in the display");
        upButton.setText("U");
        upButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveUp(e);
            }
        });
        controlPanel.setLayout(controlLayout);
        rightButton.setToolTipText("Move this module right in the display");
        rightButton.setText("R");
        rightButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveRight(e);
            }
        });
        downButton.setToolTipText("Move this module down in the display");
        downButton.setText("D");
        downButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveDown(e);
            }
        });
        colorButton.setToolTipText("Change background color of this module; you can use this for visual grouping");
        colorButton.setText("C");
        colorButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chooseBackgroundColor(e);
            }
        });
        modulePanel.setLayout(modulePanelLayout);
        fieldsPanel.setLayout(fieldsLayout);
        fieldsPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(142, 142, 142)));
        controlPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(142, 142, 142)));
        alsoDoComboBox.setToolTipText("Also do the listed module after doing this module");
        this.add(modulePanel,
                 new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                                        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        fieldsPanel.add(nameLabel,
                        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
                                               , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
        fieldsPanel.add(instanceNameField,
                        new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0
                                               , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 4), 0, 0));
        fieldsPanel.add(alsoDoLabel,
                        new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
                                               , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
        fieldsPanel.add(alsoDoComboBox,
                        new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0
                                               , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 4), 0, 0));
        // Remove spans columns 3 and 4 of the name row. Below it, the color button takes column 3
        // and the arrow pad takes column 4.
        fieldsPanel.add(removeButton,
                        new GridBagConstraints(3, 2, 2, 1, 0.0, 0.0
                                               , GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 0), 0, 0));
        fieldsPanel.add(controlPanel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Left and right each span both rows, with up stacked over down in the middle column.
        controlPanel.add(leftButton, new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        controlPanel.add(upButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        controlPanel.add(rightButton, new GridBagConstraints(2, 0, 1, 2, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        controlPanel.add(downButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fieldsPanel.add(colorButton, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));
        modulePanel.add(fieldsPanel,
                        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                                               , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 3), 0, 0));
    }

    /**
     * Add the wrapped ingredient panel
     *
     * @param ingredientPanel The panel to add.
     * @param instanceName The name of the instance
     * @param title The title for the panel
     */

    void addIngredientPanel(IngredientPanel ingredientPanel,
                            String instanceName,
                            String title) {
        this.ingredientPanel = ingredientPanel;
        // The wrapped panel goes in row 1 of modulePanel, below the fields panel in row 0.
        modulePanel.add(ingredientPanel,
                        new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                                               , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));
        titledBorder.setTitle(title);
        // The field and committedInstanceName are set together, so a later commit compares against
        // this name. The setText also schedules a repaint.
        instanceNameField.setText(this.committedInstanceName = instanceName);
        alsoDoComboBox.setModel(new ReferenceComboBoxModel(ingredientPanel.getEntryPointModels().getChainModel()));
        alsoDoComboBox.getModel().addListDataListener(new Bug_4741130_ListDataListener(alsoDoComboBox));
        // Preselecting the first entry means getAlsoDoIngredientName is null only when the list is
        // empty.
        if (alsoDoComboBox.getItemCount () > 0) {
            alsoDoComboBox.setSelectedIndex(0);
        }
    }

    IngredientPanel getIngredientPanel() {
        return ingredientPanel;
    }

    /**
     * Takes the ingredient from the wrapped panel and copies onto it the name, the also-do choice,
     * the color and the default-color flag held by this panel.
     */
    Ingredient getIngredient() {
        Ingredient result = getIngredientPanel().getPartialIngredient();
        result.setInstanceName(this.getInstanceName());
        result.setAlsoDoIngredientName(this.getAlsoDoIngredientName());
        result.setBackgroundColor(this.getBackgroundColor());
        result.setUseDefaultBackgroundColor(isUseDefaultBackgroundColor());
        return result;
    }

    /**
     * Given an object, restore it to its initial state. This is simply a matter
     * of dispatching things
     *
     * @param ingredient The ingredient object to restore.
     */

    void setPhase2(Ingredient ingredient) {
        getIngredientPanel().setPartial(ingredient);
        setAlsoDoIngredientName(ingredient.getAlsoDoIngredientName());
        // The stored color is applied only when the ingredient says it is custom. Otherwise the
        // panel keeps its current background.
        if (!ingredient.isUseDefaultBackgroundColor()) {
            setBackgroundColor(ingredient.getBackgroundColor ());
        }
    }

    /**
     * Add a <code>java.awt.event.ActionListener</code> that listens for removal
     * events. The listener is added to the <code>remove</code> button.
     *
     * @param listener The listener to add
     */

    void addRemoveActionListener(ActionListener listener) {
        removeButton.addActionListener(listener);
    }

    /**
     * Remove a  <code>java.awt.event.ActionListener</code> that listens for removal
     * events.
     *
     * @param listener the listener to remove
     */

    void removeRemoveActionListener(ActionListener listener) {
        removeButton.removeActionListener(listener);
    }

    /**
     * Get the instance name
     *
     * @return The instance name
     */
    String getInstanceName() {
        return instanceNameField.getText();
    }

    /**
     * Get the instance name, same as getInstanceName.
     *
     * @return the instance name
     */
    public String toString () {
        return getInstanceName ();
    }


    String getAlsoDoIngredientName() {
        Object item = alsoDoComboBox.getSelectedItem();
        // Null when nothing is selected.
        return item == null ?
            null : item.toString();
    }

    void setAlsoDoIngredientName(String ingredientName) {
        IngredientPanel.setComboBox(alsoDoComboBox, ingredientName);
    }

    /**
     * Handle focus loss by updating our notion of the instance name
     * @param e a FocusEvent
     */

    private void onInstanceNameFocusLost(FocusEvent e) {
        commitInstanceName();
    }

    /**
     * Commit the instance name
     */

    private void commitInstanceName() {
        // The vetoable change goes out before the property change, so property listeners only ever
        // hear names that no veto listener refused. Both supports skip firing when the old and new
        // names are equal and non-null, so pressing Enter and then losing focus notifies only
        // once.
        try {
            vetoableChangeSupport.fireVetoableChange("instanceName",
            committedInstanceName, instanceNameField.getText());
            propertyChangeSupport.firePropertyChange(
            "instanceName",
            committedInstanceName,
            instanceNameField.getText());
             committedInstanceName = instanceNameField.getText();
        }
        catch (java.beans.PropertyVetoException e) {
            // A veto leaves committedInstanceName unchanged and puts the last accepted name back
            // in the field. That setText raises document events that schedule a repaint, which the
            // cancel below discards.
            instanceNameField.setText(committedInstanceName);
        }
        // Repaint right away on commit, then drop any pending delayed repaint along with its timer
        // thread. The next edit creates a fresh Timer in scheduleRepaint.
        Component root = getRootPane ();
        if (root != null) {
            root.repaint ();
        }
        if (repaintTimer != null) {
            repaintTimer.cancel ();
        }
        repaintTimer = null;
        repaintTask = null;
    }

    /**
     * Handle the user entering text into the instance name field by committing the
     * field
     *
     * @param e event (ignored)
     */

    void instanceNameTextField_actionPerformed(ActionEvent e) {
        commitInstanceName();
    }

    /**
     * Handle name changes directly by scheduling a repaint of the root panel
     */

    private void scheduleRepaint() {
        // Each edit cancels the pending task, so a burst of typing repaints once, 250 ms after the
        // last keystroke.
        if (repaintTask != null) {
            repaintTask.cancel();
        }
        repaintTask = new TimerTask () {
            public void run () {
                Component root = getRootPane ();
                if (root != null) {
                    root.repaint ();
                }
                // Clearing the reference after running lets the next edit skip cancelling a
                // finished task; a newer task scheduled meanwhile keeps its reference.
                if (repaintTask == this) {
                    repaintTask = null;
                }
            }
        };
        if (repaintTimer == null) {
            // A daemon timer thread does not keep the JVM alive after the window closes.
            repaintTimer = new Timer (true);
        }
        repaintTimer.schedule (repaintTask, 250);
    }

    /**
     * Handle a general change by scheduling a repaint
     *
     * @param e The javax.swing.event.DocumentEvent describing the change
     */

    private void onChangedUpdate(DocumentEvent e) {
        scheduleRepaint();
    }

    /**
     * Handle insertions by scheduling a repaint
     * @param e The javax.swing.event.DocumentEvent describing the insertion
     */

    private void onInsertUpdate(DocumentEvent e) {
        scheduleRepaint();
    }

    /**
     * Handle removal by scheduling a repaint
     * @param e The javax.swing.event.DocumentEvent describing the removal
     */

    private void onRemoveUpdate(DocumentEvent e) {
        scheduleRepaint();
    }

    public static final class Direction implements Serializable {
        public static final Direction LEFT = new Direction ((short) 1);
        public static final Direction RIGHT = new Direction ((short) 2);
        public static final Direction UP = new Direction ((short) 3);
        public static final Direction DOWN = new Direction ((short) 4);

        /**
         * Deserialization must hand back the shared constants so that Direction values can still
         * be compared with ==. Any other stored value is rejected.
         */
        Object readResolve () throws ObjectStreamException {
            switch (value) {
                case 1:
                    return LEFT;
                case 2:
                    return RIGHT;
                case 3:
                    return UP;
                case 4:
                    return DOWN;
                default:
                throw new InvalidObjectException (getClass ().getName () + ": " + "Not a recognized value");
            }
        }

        private short value;

        private Direction (short value) {
            this.value = value;
        }
    }

    /**
     * Handle a request to move this module up
     * @param event The ActionEvent generated
     */

    private void moveUp (ActionEvent event) {
        fireMove ( Direction.UP);
    }

    /**
     * Handle a request to move this module down
     * @param event The ActionEvent generated
     */

    private void moveDown (ActionEvent event) {
        fireMove ( Direction.DOWN);
    }

    /**
     * Handle a request to move this module left
     * @param event The ActionEvent generated
     */

    private void moveLeft (ActionEvent event) {
        fireMove ( Direction.LEFT);
    }

    /**
     * Handle a request to move this module right
     * @param event The ActionEvent generated
     */

    private void moveRight (ActionEvent event) {
        fireMove ( Direction.RIGHT);
    }


    /**
     * Handle a request to change the background color
     * @param event The ActionEvent generated
     */

    private void chooseBackgroundColor (ActionEvent event) {
        if (colorChooser == null) {
            colorChooser = new JColorChooser ();
        }
        // The one chooser is shared by all modules, so it is preset to this module's current color
        // before each use.
        colorChooser.setColor (modulePanel.getBackground ());
        JDialog dialog
                = JColorChooser.createDialog (
                    this,
                    "Change background color of module",
                    true,
                    colorChooser,
                    new ActionListener () {
            // OK stores the chosen color and marks it as custom.
            public void actionPerformed (ActionEvent e) {

                // Use the chosen color

                setUseDefault (false);
                modulePanel.setBackground (colorChooser.getColor ());
            }
        },
        new ActionListener () {
            // Cancel reverts to the default color, not to whatever custom color was set before the
            // dialog opened. A null background makes the panel take its parent's.
            public void actionPerformed (ActionEvent e) {

                // Go back to the default color

                setUseDefault (true);
                modulePanel.setBackground (null);
            }
        }
        );
        // The dialog is modal, so this call blocks until OK or Cancel, and then the dialog is
        // disposed.
        dialog.setVisible (true);
        dialog.dispose ();
    }

    /**
     * Set the default background color flag
     * @param v whether to use the default
     */

    private void setUseDefault (boolean v) {
        this.useDefaultBackgroundColor = v;
    }

    /**
     * Is the module using the default background color?
     * @return Whether to use the default background color
     */

    public boolean isUseDefaultBackgroundColor () {
        return this.useDefaultBackgroundColor;
    }

    /**
     * Get the background color for this module.
     * @return The color, in rgb form
     */

    public int getBackgroundColor () {
        // Zero stands for "no custom color" only while the default flag is set. setPhase2 checks
        // the flag, so this zero is never applied as a real color.
        return this.useDefaultBackgroundColor ?
            0 : modulePanel.getBackground ().getRGB ();
    }

    /**
     * Set this module's background color
     * @param rgb color, in rgb form
     */

    public void setBackgroundColor (int rgb) {
        // hasalpha=true keeps the alpha bits of a value from getRGB. For example, 0xFF336699 stays
        // opaque with red 0x33, green 0x66 and blue 0x99.
        modulePanel.setBackground (new Color (rgb, true));
        setUseDefault (false);
    }

    /**
     * Set the panel to use the default background color.
     */

    public void setDefaultBackgroundColor () {

        // We need to do this on the Swing thread

        ErosLinkHelper.swingInvoker(
            new Runnable() {
            public void run() {
                    modulePanel.setBackground(null);
                }
            }
            );
        // The flag is set at once, while the background change goes through
        // ErosLinkHelper.swingInvoker.
        setUseDefault(true);
    }

    /**
     * Look up a class by name, as done for class literals
     *
     * @param className string that is a classname, like java.lang.String
     * @return The Class for that classname
     */

    static Class loadClass (String className) {
        try {
            return Class.forName (className);
        }
        catch (ClassNotFoundException exc) {
            // A missing class is turned into an Error, so callers have no checked exception to
            // handle.
            throw new NoClassDefFoundError (exc.getMessage ());
        }
    }

    public static final class MoveEvent extends java.util.EventObject {
        public MoveEvent (Object source) {
            super (source);
        }
    }

    /**
     * move receives the shared MoveEvent and the requested Direction.
     */
    public static interface MoveListener extends java.util.EventListener {
        public void move (MoveEvent event, Direction where);
    }
}
