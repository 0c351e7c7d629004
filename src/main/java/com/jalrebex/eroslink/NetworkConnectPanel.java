/*
 * Swing panel that collects the settings for one session: a mode chosen from three mutually
 * exclusive radio buttons, host, port and password text fields, and a Go/Stop toggle whose state
 * changes reach registered listeners as a "go" property change. A read-only status field shows
 * either one fixed message or a rotating list of messages. The rotation runs on a daemon thread
 * that reads the current array and delay through synchronized accessors. stopAnimator retires that
 * thread by raising a flag and dropping the thread reference. Callers read the entered values as
 * raw strings and can enable or disable each control group separately.
 */
package com.jalrebex.eroslink;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

public class NetworkConnectPanel extends JPanel
{
    private GridBagLayout mainLayout = new GridBagLayout();
    private JTextField hostField = new JTextField();
    private JTextField portField = new JTextField();
    private JLabel portLabel = new JLabel();
    private JLabel passwordLabel = new JLabel();
    private JTextField passwordField = new JTextField();
    private JRadioButton controlRemoteButton = new JRadioButton();
    private JRadioButton acceptRemoteButton = new JRadioButton();
    private JRadioButton controlLocalButton = new JRadioButton();
    private ButtonGroup radioGroup = new ButtonGroup();
    private JPanel credentialsPanel = new JPanel();
    private GridBagLayout credentialsLayout = new GridBagLayout();
    private JToggleButton goButton = new JToggleButton();
    /**
     * Kept apart from the panel's own property change listeners, so go listeners only receive the
     * events fired from onGoItemChanged.
     */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * The same key is used by addGoListener, removeGoListener and the fired event; if these
     * differed, listeners would never be called.
     */
    private final String goProperty = "go";
    private JLabel remoteHostLabel = new JLabel();

    private JPanel statusPanel = new JPanel();
    private GridBagLayout statusLayout = new GridBagLayout();
    private JLabel statusLabel = new JLabel();
    private  JTextField statusField = new JTextField();
    
    // Status message animation: the messages are shown in turn, each for
    // animationDelay milliseconds, by a background daemon thread.
    private String [] statusMessages;
    private int animationDelay;
    /**
     * The thread that currently owns the status rotation. A running thread keeps animating only
     * while this field still refers to it, and stopAnimator sets it to null.
     */
    private Thread animatorThread = null;
    /**
     * Raised by stopAnimator, and by the thread itself when it finds no messages; cleared only
     * just before a new thread is started.
     */
    private boolean animatorStopped = false;
    
    public NetworkConnectPanel()
    {
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            // If any layout step throws, the error is only printed and the panel is still
            // constructed, possibly with only some of its controls added.
            ex.printStackTrace();
        }
    }

    /**
     * Sets texts and defaults, then places components in a four-row grid: column 0 holds the three
     * radio buttons above the toggle, column 1 the host label and field, column 2 the port label
     * and field, and rows 2 and 3 of columns 1 and 2 hold the password and status subpanels.
     */
    void jbInit() throws Exception
    {
        hostField.setToolTipText("Public IP address or hostname of remote end");
        hostField.setText("0.0.0.0");
        this.setLayout(mainLayout);
        portField.setToolTipText("The port must be the same on both sides");
        portField.setText("52323 ");
        portLabel.setText("Port");
        passwordLabel.setText("Password:");
        passwordField.setToolTipText("This password must exactly match on both sides, including upper/lower case letters and spaces");
        passwordField.setText("ChangeMe");
        controlRemoteButton.setToolTipText("Control a remote device over the network");
        controlRemoteButton.setText("Control remote:");
        acceptRemoteButton.setToolTipText("Allow the locally connected device to be controlled over the network");
        // Accept Remote is the starting mode; adding the buttons to radioGroup afterwards keeps it
        // as the group's selection.
        acceptRemoteButton.setSelected(true);
        acceptRemoteButton.setText("Accept Remote");
        controlLocalButton.setToolTipText("Control a local device connected to this computer");
        controlLocalButton.setText("Control Local");
        credentialsPanel.setLayout(credentialsLayout);
        goButton.setToolTipText("Start or stop operation according to the selection above");
        goButton.setText("Go");
        // Every selection change of the toggle, whether from a click or from setGo, goes through
        // onGoItemChanged.
        goButton.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                onGoItemChanged(e);
            }
        });
        remoteHostLabel.setText("Remote hostname or IP address");
        
        statusPanel.setLayout(statusLayout);
        statusLabel.setToolTipText("");
        statusLabel.setText("Status:");
        statusField.setEditable(false);
        // Host and port fields both have weightx 1.0, so extra width is split between columns 1
        // and 2 while the radio column keeps its preferred width.
        this.add(hostField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
        this.add(portField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
        this.add(portLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.SOUTH, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
        this.add(controlRemoteButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
        this.add(acceptRemoteButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
        this.add(controlLocalButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
        this.add(credentialsPanel, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
        credentialsPanel.add(passwordLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
        credentialsPanel.add(passwordField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
        // The 4-pixel right inset keeps the toggle from touching the status panel beside it.
        this.add(goButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 4), 0, 0));
        this.add(remoteHostLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.SOUTH, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
        this.add(statusPanel, new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
        statusPanel.add(statusLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
        statusPanel.add(statusField, new GridBagConstraints(1, 0, 1, 1, 0.1, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
        
        // Once grouped, selecting one mode deselects the others, so with Accept Remote preselected
        // exactly one of the three is-methods returns true.
        radioGroup.add(controlLocalButton);
        radioGroup.add(controlRemoteButton);
        radioGroup.add(acceptRemoteButton);
    }
    
    public String getHost()
    {
        // Returns the text as typed, with no trimming or validation.
        return hostField.getText();
    }
    
    public void setHost(String host)
    {
        hostField.setText(host);
    }

    public String getPort()
    {
        // The port is returned as text; turning it into a number is left to the caller.
        return portField.getText();
    }
    
    public void setPort(String port)
    {
        portField.setText(port);
    }
    
    public String getPassword()
    {
        return passwordField.getText();
    }
    
    public void setPassword(String password)
    {
        passwordField.setText(password);
    }
    
    /**
     * No method here deselects a mode without selecting another; each select method switches the
     * group's choice.
     */
    public void selectAcceptRemote()
    {
        acceptRemoteButton.setSelected(true);
    }
    public void selectControlRemote()
    {
        controlRemoteButton.setSelected(true);
    }
    public void selectControlLocal()
    {
        controlLocalButton.setSelected(true);
    }
    public boolean isAcceptRemote()
    {
        return acceptRemoteButton.isSelected();
    }
    public boolean isControlLocal()
    {
        return controlLocalButton.isSelected();
    }
    public boolean isControlRemote()
    {
        return controlRemoteButton.isSelected();
    }
    /**
     * Relabels the toggle to show what the next press will do, then notifies the go listeners. The
     * previous selected state is passed as the old value and the new one as the new value. Because
     * the two always differ, the event is always delivered.
     */
    private void onGoItemChanged(ItemEvent e)
    {
        // For a press that selects the toggle, newState is true, the label becomes Stop and
        // listeners get old false, new true; a deselection reverses all three.
        boolean newState = (e.getStateChange() == ItemEvent.SELECTED);
        if (newState)
        {
            goButton.setText("Stop");
        }
        else
        {
            goButton.setText("Go");
        }
        changeSupport.firePropertyChange(goProperty, !newState, newState);
    }
    
    public void addGoListener(PropertyChangeListener l)
    {
        changeSupport.addPropertyChangeListener(goProperty, l);
    }
    
    public void removeGoListener(PropertyChangeListener l)
    {
        changeSupport.removePropertyChangeListener(goProperty, l);
    }
    
    public boolean isGo()
    {
        // True while the toggle is pressed in, which is also while its label reads Stop.
        return goButton.isSelected();
    }
    
    public void setGo(boolean go)
    {
        // A change here fires the same item event as a click, so go listeners are notified;
        // setting the state it already has fires nothing.
        goButton.setSelected(go);
    }
    public void setControlLocalEnabled(boolean b)
    {
        controlLocalButton.setEnabled(b);
    }
    public void setControlRemoteEnabled(boolean b)
    {
        controlRemoteButton.setEnabled(b);
    }
    public void setAcceptRemoteEnabled(boolean b)
    {
        acceptRemoteButton.setEnabled(b);
    }
    public void setFieldsEnabled(boolean b)
    {
        // Only the three text fields are affected; the radio buttons have their own enable
        // methods.
        hostField.setEnabled(b);
        portField.setEnabled(b);
        passwordField.setEnabled(b);
    }
    
    public synchronized void setStatusMessage(String message)
    {
        // Any running rotation is stopped first, which holds the caller and the panel lock for the
        // 100 ms sleep in stopAnimator.
        stopAnimator();
        if (message == null)
        {
            // A null message clears the field.
            statusField.setText("");
        }
        else
        {
            statusField.setText(message);
        }
    }
    
    public synchronized void animateStatusMessage(String [] messages)
    {
        // default delay of 500 ms per message
        animateStatusMessage(messages, 500);
    }
    
    public synchronized void animateStatusMessage(String [] messages, int delay)
    {
        // A null or empty array stops rotation and blanks the field.
        if (messages == null || messages.length < 1)
        {
            stopAnimator();
            statusField.setText("");
            return;
        }
        // The first message appears at once. If a thread is already rotating, it picks up the new
        // array and delay at its next switch, keeps its current index, and wraps to 0 if that
        // index falls past the new end.
        statusField.setText(messages[0]);
        
        setStatusMessages(messages);
        setAnimationDelay(delay);
        // A thread is started only when none is registered, so repeated calls update the running
        // thread instead of adding more.
        if (!isAnimating())
        {
            animatorStopped = false;
            animatorThread = new Thread(new Runnable()
            {
                public void run()
                {
                    // time counts milliseconds since the last switch; the thread sleeps in steps
                    // of at most 50 ms rather than for the whole delay.
                    int time = 0;
                    int sleepTime = 50;  // 1/20th of a second
                    int messageIndex = -1;

                    // A thread that is no longer the current animator ends, even when a new
                    // animation has cleared the stop flag again.
                    while (!animatorStopped && isCurrentAnimator())
                    {
                        // With a 120 ms delay the thread sleeps 50, then 50, then 20 ms, since 100
                        // + 50 exceeds 120, and switches when time reaches 120. If a new, shorter
                        // delay drops below time, Math.max makes the step 0 and the switch follows
                        // at once.
                        if (time + sleepTime > getAnimationDelay())
                        {
                            sleepTime = Math.max(0, getAnimationDelay() - time);
                        }
                        try
                        {
                            Thread.sleep(sleepTime);
                        }
                        catch (InterruptedException ex)
                        {
                            // we don't care if the thread gets interrupted
                        }
                        time += sleepTime;
                        if (time >= getAnimationDelay())
                        {
                            // Time to change to new message
                            final String [] currentMessages = getStatusMessages();
                            // messageIndex starts at -1, so the first switch shows index 0; after
                            // the last entry it wraps to 0.
                            if (currentMessages == null || ++messageIndex >= currentMessages.length)
                            {
                                messageIndex = 0;
                            }
                            if (currentMessages == null || currentMessages.length < 0)
                            {
                                // Messages have probably been removed
                                animatorStopped = true;
                                return;
                            }
                            // The counters reset after each switch, so every message gets a full
                            // delay.
                            time = 0;
                            sleepTime = 50;  // 1/20th of a second
                            // The array and index are captured in finals, so the UI update uses
                            // this switch's values even if the fields change before it runs.
                            final int index = messageIndex;
                            ErosLinkHelper.swingInvoker(new Runnable()
                            {
                                public void run()
                                {
                                    statusField.setText(currentMessages[index]);
                                }
                            });
                        }
                    }
                }
            });
            animatorThread.setName("NetworkConnectPanel status message animator");
            // As a daemon, the thread does not keep the JVM running on its own.
            animatorThread.setDaemon(true);
            animatorThread.start();
        }
    }
    
    /**
     * These accessors are shared with the animator thread, so all reads and writes go through the
     * panel's lock.
     */
    private synchronized String [] getStatusMessages()
    {
        return statusMessages;
    }
    
    private synchronized void setStatusMessages(String [] messages)
    {
        if (messages == null || messages.length < 1)
        {
            statusMessages = null;
        }
        else
        {
            // The array is copied element by element, so later changes to the caller's array do
            // not affect the rotation.
            statusMessages = new String[messages.length];
            for (int i = 0; i < messages.length; i++)
            {
                statusMessages[i] = messages[i];
            }
        }
    }
    
    private synchronized int getAnimationDelay()
    {
        return animationDelay;
    }
    
    private synchronized void setAnimationDelay(int delay)
    {
        // Delays below 50 ms are raised to 50; for example, 20 becomes 50.
        if (delay < 50)
        {
            delay = 50;
        }
        animationDelay = delay;
    }
    
    private synchronized boolean isCurrentAnimator()
    {
        return animatorThread == Thread.currentThread();
    }
    
    // Animating as long as animatorThread is set; stopAnimator() clears it
    // even if a stopped thread has not finished yet.
    private synchronized boolean isAnimating()
    {
        if (animatorThread != null)
        {
            return true;
        }
        return false;
    }
    
    private synchronized void stopAnimator()
    {
        // Once animatorThread is cleared, the old thread ends at its next loop check, because
        // isCurrentAnimator no longer matches it even if a later call clears the flag again.
        animatorStopped = true;
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException ex)
        {
            // we don't care if the thread gets interrupted
        }
        animatorThread = null;
        setStatusMessages(null);
    }    
}
