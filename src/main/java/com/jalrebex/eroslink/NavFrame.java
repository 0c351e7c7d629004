package com.jalrebex.eroslink;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

// -----------------------------------------------------------------------------------------
// "Navigation Frame" Class
// -----------------------------------------------------------------------------------------

// Allows user to select between the basic "modes" of operation ErosLink supports.
public class NavFrame extends JFrame {
  /**
   * Debug flag for debugging output
  */
  private static final boolean DEBUG = false;

  //This is the main panel which contains all the buttons.
  private NavPanel navPanel = new NavPanel();
  // Contains the "status bar"
  private StatusLabel statusLabel = new StatusLabel(); 
  //This houses the state shared between the windows
  Context context = new Context(); 
  // Lays out the child components of this container
  private GridBagLayout layout = new GridBagLayout(); 
  //Were we or were we not connected?
  private boolean wasConnected;
  /**
   * Set once the first automatic connect attempt has been made, so setGuiState() starts at most
   * one automatic attempt; later attempts come only from the reconnect prompt or the Connect
   * button.
   */
  private boolean connectAttempted;
  // Monitoring thread timings
  // 2 seconds to check for a connect event
  private final long reconnectDelay;
  // 500 msec to check for a connect event
  private final long pollDelay;

  /**
   * @brief Constructor
  */
  public NavFrame() {
    context.setStatusProvider(statusLabel);
    navPanel.setContext(context);
    // Implementation of Runnable interface below to give the navPanel
    // a way to attempt a reconnect after a disconnect
    navPanel.setReconnector(new Runnable() {
        public void run(){
          // Runs on the daemon thread started by NavPanel.attemptConnect(), not on the event
          // thread, so findPort() can block without freezing the GUI.
          connect(context.getStimBox());
        }
      });

    // Two conditions used to control whether or not a connect attempt 
    // should be made;  see setGuiState()
    wasConnected = false;
    connectAttempted = false;

    // Timings used by the monitoring thread
    reconnectDelay = 2000;
    // The Updater sleeps this long between turns; with TICK_THRESHOLD 3, the device is queried
    // every fourth turn, about every 2000 msec.
    pollDelay = 500;

    // If initFrame() fails, the exception is handled and reported here
    // (don't bury the exception if things aren't going as planned!)
    try {
      initFrame();
    } catch(Exception e) {
      // The frame stays usable if initFrame() throws, but it may have no layout or status bar.
      e.printStackTrace();
    }
  } // NavFrame()

  /**
   * @brief Initializes the GUI.
   * @exception Exception
  */
  private void initFrame() throws Exception {
    try {
      // Set the window icon
      setIconImage(Toolkit.getDefaultToolkit().createImage(
                    (erosLinkFrameClass == null ? 
                       erosLinkFrameClass=classForName("com.jalrebex.eroslink.ErosLinkFrame") 
                     : erosLinkFrameClass).getResource("et16.gif")));
    }
    catch(Exception e) {
    // If an exception occurs, we'll just continue without the icon
    }

    // The GridBag constraints added below rely on this layout being installed first.
    this.getContentPane().setLayout(layout);
    // Make sure close button exits program
    this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // Make the title of this application the name of this application,
    // plus "Control Panel"
    this.setTitle(RuntimeVersion.getNameAndSimpleVersion() + " Control Panel");
  
    // This is where the frame closing event is handled
    this.addWindowListener(
      new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          this_windowClosing(e);
        } // windowClosing()
      }// ()()() - implements anonymous WindowAdapter

    ); // addWindowListener()


    // Just before we add it, set the text of the status label
    statusLabel.setText("...");
    // Row 0 takes all extra space (weighty 1.0), so the buttons grow with the window.
    this.getContentPane().add(navPanel,  
                          new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                                               , GridBagConstraints.CENTER
                                                    , GridBagConstraints.BOTH
                                                , new Insets(0, 0, 0, 0), 0, 0));
    // Row 1 has weighty 0.0, so the status bar keeps its height and only stretches across.
    this.getContentPane().add(statusLabel, 
                          new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                                               , GridBagConstraints.WEST
                                               , GridBagConstraints.HORIZONTAL
                                                , new Insets(0, 0, 0, 0), 0, 0));
    // Must follow the constructor's setContext(); the panel reports load and erase progress here.
    navPanel.setStatusProvider(statusLabel);
  } // initFrame()
  
  /**
   * @brief Getter method for the status bar
   * @return StatusLabel object corresponding to this NavFrame's status bar
  */
  public StatusLabel getStatusBar() {
    return statusLabel;
  } //getStatusBar()


  /**
   * @brief Setter method for the stim box associated with this NavFrame
   * @param box - instance of the ET-312
  */
  public void setStimBox(ET312 box) {
    context.setStimBox(box);
  } // setStimBox()


  /**
   * @brief To create a managed loop in the ErosLink application
   * setGuiState() is scheduled by the (NavFrame) Updater thread defined
   * at the end of this file.  Here we:
   *   - determine the connection status of the device.
   *   - enable controls to which we have a context
  */
  void setGuiState() {
    // Start w/o a device
    ET312 stimBox = null;
    if (context != null) {
      // If the NavFrame context is defined, grab that stim box
      stimBox = context.getStimBox();
    }
    // This is our grand indicator of whether or not we're connected.  Basically,
    // true iff we have a device, and that device is established (meaning that
    // we've tried to contact the device and have been successful).
    boolean isConnected;
    // A box that exists but is not yet established counts as disconnected.
    if (stimBox != null && stimBox.isEstablished()) {
	    isConnected = true;
	    // Stays true until the reconnect prompt fails or is cancelled, so a lost link prompts once
	    // per loss rather than every poll.
	    wasConnected = true;     
    } else {
      isConnected = false;
    }

    // A lost connection: first grey out every window, then ask the user whether to retry.
    if (!isConnected && wasConnected){
      navPanel.setGuiState(isConnected);
      ET312InteractiveFrame interactWindow = context.getInteractWindow();
      if (interactWindow != null) {
        interactWindow.setGuiState(isConnected);
      }

      ErosLinkFrame librarianWindow = context.getLibrarianWindow();
      if (librarianWindow != null)
        librarianWindow.setGuiState(isConnected);
      
      // Give the device a moment before checking the connection again
      if (stimBox != null
            && ! stimBox.isEstablished()
              && ! stimBox.isEstablishing())
        try {
          // A brief pause before checking the box state again; an interrupt skips it.
          Thread.sleep(50);
        } catch (InterruptedException e) {
        }

      // Still not connected: ask the user whether to retry
      if (stimBox == null 
	    || (!stimBox.isEstablished() 
	        && !stimBox.isEstablishing())){
	// Blocks the event thread until the user gives up or a connect succeeds, and the Updater
	// queues no new update until then.
	isConnected = promptReconnect(wasConnected);
	wasConnected = isConnected;
      }
    } else if (!isConnected 
               && !connectAttempted) {
      connectAttempted = true;
      // Runs only while the box has never been established; attemptConnect() ignores the call
      // while a connect is already running.
      navPanel.attemptConnect();
    }
    // Runs on every poll, even right after a prompt, so the windows match the latest state.
    navPanel.setGuiState(isConnected);
    ET312InteractiveFrame interactWindow = context.getInteractWindow();
    if (interactWindow != null) {
      interactWindow.setGuiState(isConnected);
    }
    
    ErosLinkFrame librarianWindow = context.getLibrarianWindow();
    if (librarianWindow != null)
      librarianWindow.setGuiState(isConnected);
  }  // setGuiState()

  /**
   * @brief Ask whether we want to reconnect.
   * @param wasEverConnected	pass true if the device was previously
   *                            			connected and the connection was lost.
   * @return		true if we've successfully reconnected, 
   *                        	false otherwise.
   */
  private boolean promptReconnect(boolean wasEverConnected) {
    boolean connected = false;
    int ans;

    do{
      // The first dialog words it as a lost link; wasEverConnected is cleared below so retries use
      // the other wording.
      if (wasEverConnected) {
        ans = JOptionPane.showConfirmDialog(this, new String[]
            {"Communications with your device have been lost,",
             "please turn the device off, check your connections, turn it on,",
             "then click ok."},
             "ErosLink Communications Lost",
             JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
      } else {
        ans = JOptionPane.showConfirmDialog(this, new String[]
            {"Communications with your device could not be established,",
             "please turn the device off, check your connections, turn it on,",
             "then click ok; or click cancel to edit routines without a",
             "device."},
             "ErosLink Communications Lost.",
             JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
      }
        if  (ans == JOptionPane.OK_OPTION) {
          // Cancelling is allowed with no box at all; a box is only built here once the user
          // chooses OK.
          if (context.getStimBox() == null) {
            int minorDesignator = 12;
            context.setStimBox(new ET312(context.getStatusProvider(), 
                                   (byte) minorDesignator));
            context.getStimBox().setSignatureId((byte) 99);
          }
          // Any failure loops back to the dialog; only Cancel or a successful connect ends the
          // loop.
          connected = connect(context.getStimBox());
        }

      // Later prompts use the "could not be established" message
      wasEverConnected = false;
    }
    while (ans == JOptionPane.OK_OPTION && !connected);

    return connected;
  } // promptReconnect()

  // -----------------------------------------------------------------------------------------
  // Looks for the device's port; returns true if the device is established
  // -----------------------------------------------------------------------------------------
  private boolean connect(ET312 stimBox) {
    // May block while ports are tried; afterwards isEstablished() reports the outcome.
    stimBox.findPort();
    if (stimBox.isEstablished()) {
      ET312ControlFrame remoteControlWindow = context.getRemoteControlWindow();
      if (remoteControlWindow != null) {
        // Lets an open remote control window resume after the link comes back.
        remoteControlWindow.updateGUIConnect();
      }
	return true;
    } else {
      return false;
    }
  } // connect()

  // Create a stim box instance
  // -----------------------------------------------------------------------------------------
  private void createStimBox(int minorDesignator, int buflen, Object futureChildren) {
      SplashFrame splashFrame = SplashFrame.materialize();
      long now = new Date().getTime();
      // Instantiate a "stimulation box" for the NavFrame, reporting
      // status on the splash frame first
      ET312 stimBox = new ET312(splashFrame.getStatusBar(),
                                  (byte) (minorDesignator
                                           + futureChildren.hashCode()));
      // The box starts reporting to the splash screen, then is switched to this frame's status bar
      // before the signature check.
      stimBox.setSignatureId((byte) 99);
      context.setStimBox(stimBox);
      stimBox.setStatusProvider(getStatusBar());
      // A NEW signature means the device has not been set up yet, so user modes are erased before
      // use.
      if (stimBox.checkSignature()
            == ET312.CheckSignatureResult.NEW) {
        splashFrame.getStatusBar().writeStatusBar(
            "This device requires setup for ErosLink, please stand by...");
        stimBox.eraseUserModes();
      }
      else {
        try {
          now = new Date().getTime();
          // A known device gets a fixed 2 s pause so the splash screen stays readable.
          Thread.sleep(2000);
        }
        catch (InterruptedException ie) {
        }
      }
      splashFrame.dematerialize();
      setStimBox(stimBox);
  } // createStimBox()


  // Create a new NavFrame and its stim box, place the frame near the
  // top center of the screen, show it and start the polling thread
  // -----------------------------------------------------------------------------------------
  public static NavFrame materialize(int minorDesignator, Object futureChildren) {
      NavFrame frame = new NavFrame();
      // The box must exist before the Updater starts, because setGuiState() reads it from the
      // context.
      frame.createStimBox(minorDesignator, 2, futureChildren);
      //Validate frames that have preset sizes
      //Pack frames that have useful preferred size info, e.g. from their layout
      final boolean packFrame = true;
      if (packFrame) {
        frame.pack();
      }  
      else {
        frame.validate();
      }  
      // Determine some geometry...
      double centeringConstant = 20.0; 
      double screenCenterX = Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2;
      // Example: a 1280 px screen and a 300x200 frame give x = 640 - 150 = 490 and y = 20 - 100 =
      // -80, clamped to 0.
      double y = 
              centeringConstant - (frame.getHeight())/2;
      // ...then tweak it
      double x = screenCenterX - frame.getWidth()/2;
      if(y < 0) {
        y = 0.0;
      }
      if(x < 0) {
        x  = 0.0;
      }
      // Negative values are clamped to 0 above, so the frame is never placed off the top or left
      // edge.
      frame.setLocation((int) x, (int) y);

    frame.setVisible(true);

    // start the daemon thread that polls the connection state
    Thread updater = new Thread(frame.new Updater(), 
                 "NavFrame");
    // A daemon, so this thread never keeps the JVM alive after the window exits.
    updater.setDaemon(true);
    updater.start();
    return frame;
  } // materialize()

  
  // -----------------------------------------------------------------------------------------
  void this_windowClosing(WindowEvent e) {
    ET312ControlFrame remoteControlWindow = context.getRemoteControlWindow();
    if (remoteControlWindow != null) {
      boolean wasGoing = remoteControlWindow.isGo();
      remoteControlWindow.dematerialize();
      if (wasGoing) {
        try {
          // If the remote control window was running, wait 1.6 s after closing it before
          // EXIT_ON_CLOSE ends the JVM.
          Thread.sleep(1600);
        }
        catch (InterruptedException ie) {
        }
      }
    }
  } // this_windowClosing

  interface Marker{}; // unused


  // -----------------------------------------------------------------------------------------
  // Job that polls for connectivity changes
  // -----------------------------------------------------------------------------------------
  private class Updater implements Runnable {
    
    // True when the previous GUI update has finished
    private volatile boolean ready = true;

    // Count of polls since the last device query
    private int tick = 0;
    // Number of polls between device queries
    private final int TICK_THRESHOLD = 3;
    
    public void run() {
	Runnable r = new Runnable() {
	    public void run() {
	      // Update the GUI state on the event thread, then allow the next update
	      NavFrame.this.setGuiState();
	      ready = true;
	    } // run()
	  }; // new Runnable() {}
        // If this frame object is active....
	while(NavFrame.this.isShowing()) { 
	  // Example: with TICK_THRESHOLD 3, tick goes 1, 2, 3, then 4 triggers a query and resets to
	  // 0.
	  if (++tick > TICK_THRESHOLD){// true once every TICK_THRESHOLD + 1 polls
            // Reset tick count
	    tick = 0;
            // A local stim box reference, if there is one
	    ET312 stimBox = null;
            // Can we see a stim box?
            if (context!=null 
                  && (stimBox=context.getStimBox()) != null ) {
	      // The result is ignored; the query itself refreshes the box's connection state that
	      // isEstablished() reports.
	      stimBox.getCurrentModeNum();
            }
	  }
	  // At most one setGuiState() is ever queued; a slow update or an open prompt skips turns
	  // instead of piling them up.
	  if (ready){
	    ready = false;
	    SwingUtilities.invokeLater(r);
	  }
	  // See pollDelay for the value here
          try {
	    // Always sleep between polling turns!
	    Thread.sleep(pollDelay);
	  } catch (InterruptedException e) {
	  }
        } // while()
    } // run()
  } // Updater() {}

  // Global for NavFrame class-object
  static Class erosLinkFrameClass;
  
  /**
   * @brief Loads the ErosLinkFrame class into the Java VM and 
   * returns the class object
   * @param	clsName  Name of the class to be acquired
   * @return	the actual Class object
  */
  static Class classForName(String clsName) {
    try { 
       return Class.forName(clsName);
    } catch (ClassNotFoundException e) {
	    // A missing class is rethrown as an Error, so initFrame()'s catch of Exception does not
	    // hide it.
	    throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
