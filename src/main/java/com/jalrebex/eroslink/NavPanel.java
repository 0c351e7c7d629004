/*
 * Shows a row of buttons that opens the librarian, interactive and remote control windows, loads
 * routine files, erases user routines from the device and shows help. All window references live
 * in the shared Context, so setContext must be called before any button is pressed or setGuiState
 * runs. setGuiState is fed the current connection state and enables or relabels buttons from it
 * and from which windows are open. Connecting goes through the Runnable given to setReconnector,
 * and loading and erasing run on worker threads that report through the status provider.
 */
package com.jalrebex.eroslink;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class NavPanel extends JPanel
{
  private JButton loadButton = new JButton();
  private GridBagLayout layout = new GridBagLayout();
  private JButton interactiveButton = new JButton();
  private JButton designerButton = new JButton();
  private JButton helpButton = new JButton();
  private JButton eraseButton = new JButton();
  private Context context;
  private Runnable reconnector;
  /**
   * Starts true so the first setGuiState(false) sees a change and relabels the load button to
   * "Connect To Device"; the label is only rewritten on a transition.
   */
  private boolean connected = true;
  /**
   * Written by the connect worker thread and read by the caller, hence volatile; while true,
   * attemptConnect starts no second thread.
   */
  private volatile boolean connecting = false;
  /**
   * Remembered so the next file chooser opens where the previous selection was made.
   */
  private File lastFile;
  /**
   * Set on the event thread in loadFile and cleared by the load thread, hence volatile; it blocks
   * a second load and keeps the load button disabled.
   */
  private volatile boolean loading = false;
  /**
   * Stays null until setStatusProvider is called; the load thread only hands it to the stim box
   * when it is non-null.
   */
  private Status statusProvider = null;
  private JButton remoteControlButton = new JButton();
  private JButton utilityButton = new JButton();

  public void setContext(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  public NavPanel() {
    // A failure here is only printed, so the panel may be left partly built.
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  // Build the NavPanel GUI
  // ----------------------------------------------------------------------------------------
  void jbInit() throws Exception {
    // Render the "Load An Existing Routine" button labeled 'loadButton'
    loadButton.setToolTipText("If a file contains one routine or preset, it will be sent to the device, otherwise, opens routine manager");
    loadButton.setText("Load An Existing Routine");
    loadButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          loadButton_actionPerformed(e);
        }
     });
    // The layout is installed before any add call, because the GridBagConstraints passed to add
    // are only understood by a GridBagLayout.
    this.setLayout(layout);
    interactiveButton.setToolTipText("Interactively manipulate parameters");
    interactiveButton.setText("Interactive Controls");
    interactiveButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          interactiveModeButton_actionPerformed(e);
        }
     });
    designerButton.setToolTipText("Create/Edit/Manage routines and presets");
    designerButton.setText("Advanced Designer");
    designerButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          routineManagerButton_actionPerformed(e);
        }
     });
    helpButton.setToolTipText("Accesses help/version info");
    helpButton.setText("Help Using ErosLink");
    helpButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          helpButton_actionPerformed(e);
        }
     });
    eraseButton.setToolTipText("Erase user defined routines from the device, takes several seconds");
    eraseButton.setText("Erase User Routines");
    eraseButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          eraseButton_actionPerformed(e);
        }
     });
    remoteControlButton.setText("Remote Control");
    remoteControlButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          remoteControlButton_actionPerformed(e);
        }
     });
    utilityButton.setText("Utility");
    // The columns from left to right are load 0, interactive 1, remote control 2, designer 3,
    // erase 4 and help 5; all weights are 0, so extra width is not shared out among the buttons.
    this.add(loadButton,          
      new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                             ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
                                                 , new Insets(0,0,0,0), 0, 0));
    this.add(interactiveButton,  
      new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                             ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
                                                 , new Insets(0,0,0,0), 0, 0));
    this.add(designerButton,  
      new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                             ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
                                                 , new Insets(0,0,0,0), 0, 0));
    this.add(helpButton,  
      new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
                             ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
                                                 , new Insets(0,0,0,0), 0, 0));
    this.add(eraseButton,
      new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                             ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
                                                 , new Insets(0,0,0,0), 0, 0));
    // Fill NONE keeps this button at its preferred width while the others stretch to their cell
    // width.
    this.add(remoteControlButton,
      new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                             ,GridBagConstraints.CENTER, GridBagConstraints.NONE
                                                 , new Insets(0,0,0,0), 0, 0));
  }

  void helpButton_actionPerformed(ActionEvent e) {
    ErosLinkHelper.showHelp(context);
  }

  void routineManagerButton_actionPerformed(ActionEvent e) {
    // Only one librarian window exists at a time; pressing again while it is open does nothing.
    if (context.getLibrarianWindow() == null) { 
      context.setLibrarianWindow(ErosLinkFrame.materialize(context, true));
    }
  }
  
  void interactiveModeButton_actionPerformed(ActionEvent e) {
    if (context.getInteractWindow() == null) { 
      context.setInteractWindow(ET312InteractiveFrame.materialize(context, true));
    }

  }

  /**
   * Example: with isConnected true and an interactive window open, the interactive and remote
   * control buttons are disabled but erase is enabled; once that window's reference is cleared,
   * the next call enables them again.
   */
  void setGuiState(boolean isConnected) {   
    if (!isConnected && connected) {
      loadButton.setText("Connect To Device");
    } else if (isConnected && !connected) {
      loadButton.setText("Load An Existing Routine");
    }
    connected = isConnected;
    if (isConnected) {
      if (getContext().getInteractWindow() ==null
          && getContext().getRemoteControlWindow() ==null) {
        interactiveButton.setEnabled(true);
        remoteControlButton.setEnabled(true);
      } else {
        interactiveButton.setEnabled(false);
        remoteControlButton.setEnabled(false);
      }
      eraseButton.setEnabled(true);
      
    } else {
      interactiveButton.setEnabled(false);
      eraseButton.setEnabled(false);
    }
    if (getContext().getLibrarianWindow() ==null){
      designerButton.setEnabled(true);
    } else {
      designerButton.setEnabled(false);
    }
    // The load button doubles as "Connect To Device" while disconnected, so this same rule also
    // decides whether connecting can be started.
    if (getContext().getLibrarianWindow() ==null &&
        getContext().getInteractWindow() ==null &&
        !loading) {
      loadButton.setEnabled(true);
    } else {
      loadButton.setEnabled(false);
    }
  }

  public void setReconnector(Runnable reconnector) {
    this.reconnector = reconnector;
  }
  
  void attemptConnect() {
    // Keeps repeated presses or polls from stacking up connect threads while one is still running.
    if (connecting)
      return;
    connecting = true;
    // The reconnector runs off the calling thread so a slow device search does not freeze the
    // event thread; setReconnector must have been called first.
    Thread t = new Thread(new Runnable() {
        public void run() {
          //Try to reconnect to the device
          reconnector.run();
          connecting = false;
        }
      });
    // As a daemon, this thread does not keep the JVM alive if the application exits mid-connect.
    t.setDaemon(true);
    t.start();
  }
  
  private void loadButton_actionPerformed(ActionEvent e) {
    // The same button connects when disconnected and loads a file when connected, matching the
    // label setGuiState gave it.
    if (!connected) {
      attemptConnect();
    } else {
      loadFile();
    }
  }
  
  private void setLastFile(java.io.File f) {
    lastFile = f;
  }

  private java.io.File getLastFile() {
    return lastFile;
  }
  
  // Let the user pick a file, then load it on a separate thread
  //-----------------------------------------------------------------------------------------
  private void loadFile() {
    // Checking and setting the flag on the event thread prevents a second chooser or load while
    // one is in progress.
    if(loading) return;
    loading = true;
    final JFileChooser fc = ErosLinkHelper.getFileChooser(getLastFile(), true, true);
    int choice;
    java.io.File selectedFile;
    // The dialog is modal, so this call returns only after the user chooses or cancels.
    choice = fc.showDialog(this, "Open");
    if ((choice == JFileChooser.APPROVE_OPTION) && 
        ((selectedFile = fc.getSelectedFile()) != null)) {
      setLastFile(selectedFile);
      // The file is processed on its own thread so device transfers do not block the event thread;
      // which branch runs depends only on the file name's extension.
      Runnable r = new Runnable() {
        // local reference to the selected file
        private final java.io.File f = selectedFile;
	      public void run() {
          try {
          // grab current stim box
          ET312 stimBox = context.getStimBox();
          // Points the stim box's progress output at this panel's status bar for the transfer.
          if (stimBox != null && getStatusProvider() != null) {
            stimBox.setStatusProvider(getStatusProvider());
          }
          
          // Special ErosLink GUI processing
          // -------------------------------------------------------------------------------------
          if (f.getName().endsWith(".elk")) {
            // The librarian is built, filled and shown on the event thread, as its menus and buttons
            // are.
            ErosLinkHelper.swingRunNow(new Runnable() {
              public void run() {
                if (context.getLibrarianWindow() == null) {
                    context.setLibrarianWindow(ErosLinkFrame.materialize(context, false));
                }
                // The counts checked next come from the models this load fills in the context; of a
                // file that fails to load, nothing is sent or shown.
                boolean loaded = context.getLibrarianWindow().load(f, true);
                // if the file just loaded has only one preset
                if (loaded && context.getPresetCount() == 1) {
                  context.getLibrarianWindow().sendPresetToBox(true);
                } 
                // if the file just loaded has only one routine
                else if (loaded && context.getRoutineCount() == 1) {
                  context.getLibrarianWindow().sendRoutineToBox(true);              
                } else if (loaded && !context.getLibrarianWindow().isVisible()){
                  context.getLibrarianWindow().setVisible(true);
                }
                // A librarian that was never made visible, either because the content went
                // straight to the device or because the load failed, is disposed and its models
                // cleared, so the designer and load buttons become available again.
                if (!context.getLibrarianWindow().isVisible()){
                  context.getLibrarianWindow().dispose();
                  context.clearModels();
                  context.setLibrarianWindow(null);
                }
              }
            });
          // Interactive Mode GUI processing
          // -------------------------------------------------------------------------------------
          } else if (f.getName().endsWith(".eis")) {
            // The window is only built when none exists; an already open interactive window is
            // reused for this load.
            if(context.getInteractWindow() == null){
              // The window is built on the event thread; it loads on this thread, as from its own
              // Load button.
              ErosLinkHelper.swingRunNow(new Runnable() {
                public void run() {
                  context.setInteractWindow(ET312InteractiveFrame.materialize(context, false));
                }
              });
            }
            // A successful load downloads the routine as if the window's own download button were
            // pressed, with no event passed.
            if(context.getInteractWindow().load(f)) { 
              context.getInteractWindow().downloadRoutineButton_actionPerformed(null);
            }
            // Clearing the reference of a hidden window lets setGuiState re-enable the interactive
            // and load buttons.
            if (!context.getInteractWindow().isVisible()){
              context.getInteractWindow().dispose();
              context.setInteractWindow(null);
            }
          // Unrecognized extension
          // -------------------------------------------------------------------------------------
          } else {
            // Any other extension gets only an error dialog, shown on the event thread.
            ErosLinkHelper.swingRunNow(new Runnable() {
              public void run() {
	          JOptionPane.showMessageDialog(NavPanel.this, "File does not have a recognized extension", "Unrecognized file extension", JOptionPane.ERROR_MESSAGE);
              }
            });
	        }
          } finally {
            // Cleared however the load ends, so the load button works again.
            loading = false;
          }
	      } // run()
      }; // new Runnable() anon class object
      Thread loadThread = new Thread(r, "Load something");
      loadThread.start();
    } else {
      // A cancel, or an approved choice with no file, starts no thread, so the flag is cleared
      // here instead.
      loading = false;
    }
  } // loadFile()
  
  /**
   * setStatusProvider(Status)
   *
   *	set the status provider used while loading and erasing
   *
   *	@param statusProvider	pointer to Status instance
   */
  public void setStatusProvider(Status statusProvider) {
    this.statusProvider = statusProvider;
  }

  

  /**
   * getStatusProvider()
   *
   *	get the status provider used while loading and erasing
   *
   *	@return	pointer to Status instance
   */
  public Status getStatusProvider() {
    return statusProvider;
  }

  // -----------------------------------------------------------------------------------------
  private void eraseButton_actionPerformed(ActionEvent e) {
    // Only an explicit Yes proceeds; No or closing the dialog leaves the device untouched.
    if (JOptionPane.showConfirmDialog(this, new String[]{"Are you sure you want to Erase ALL User routines in the device?", "(this will take several seconds)"}, "Erase ALL user routines", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
      final ET312 stimBox = context.getStimBox();
      // With no stim box in the context the press does nothing and shows no message.
      if (stimBox != null) {
        // Erasing takes several seconds, so it runs on a worker thread and posts its result dialog
        // back through swingInvoker.
        Thread t = new Thread(new Runnable() {
          public void run() {
      stimBox.setStatusProvider(getStatusProvider());
            final boolean eraseSuccess = stimBox.eraseUserModes();
      ErosLinkHelper.swingInvoker(new Runnable() {
        public void run() {
          if (eraseSuccess)
          {
                JOptionPane.showMessageDialog(NavPanel.this, "User Routines Erased", "User Routines Erased", JOptionPane.INFORMATION_MESSAGE);
          }
          else
          {
                JOptionPane.showMessageDialog(NavPanel.this, "Erase Process Failed", "User Routines Not Erased", JOptionPane.WARNING_MESSAGE);
          }
        }
      });
          }
      });
      t.start();
    }
    }
  } // eraseButton_actionPerformed()

  // -----------------------------------------------------------------------------------------
  void remoteControlButton_actionPerformed(ActionEvent e) {
    // The remote control window is only opened while no interactive window exists; setGuiState
    // also disables this button while either window is open.
    if (context.getInteractWindow() == null) { 
      context.setRemoteControlWindow(ET312ControlFrame.materialize(context, true));
    }
  } // remoteControlButton_actionPerformed()
  
  // -----------------------------------------------------------------------------------------
  void utilityButton_actionPerformed(ActionEvent e) {
  }
} // NavPanel class
