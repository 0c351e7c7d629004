/*
 * Builds the main librarian window: a File menu, a designer menu, a Help menu, a status bar and a
 * central WriteRoutinesPanel that receives the shared Context. File commands read and write the
 * Context through Java object streams: saving calls Context.save, opening calls Context.load, and
 * merging skips clearing the current models first. The current file decides whether the save item
 * is enabled. A static remembered width and height are shared by every instance: resizing updates
 * them, and materialize applies them to each new frame. setContext must run before the file,
 * designer and stim-box actions, because they use the context without a null check.
 */
package com.jalrebex.eroslink;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.TableModel;

public class ErosLinkFrame extends JFrame {
  JPanel contentPane;
  JMenuBar menuBar = new JMenuBar();
  JMenu jMenuFile = new JMenu();
  JMenuItem jMenuFileExit = new JMenuItem();
  JMenu jMenuHelp = new JMenu();
  JMenuItem jMenuHelpAbout = new JMenuItem();
  ImageIcon openImage;
  ImageIcon closeImage;
  ImageIcon helpImage;
  StatusLabel statusBar = new StatusLabel();
  BorderLayout contentLayout = new BorderLayout();
  TableModel commStatusTableModel = new CommStatusTableModel();
	/**
	 * Stays null when the help set cannot be found or built; initialize then disables the
	 * Documentation item.
	 */
	HelpBroker mainHB = null;
	/**
	 * Static, so one remembered size is shared by all librarian frames; it is written by
	 * materialize and by this_componentResized.
	 */
	private static int savedWidth;
	private static int savedHeight;
	/**
	 * True until the first materialize call records the first packed size.
	 */
	private static boolean sizeNotSet = true;

  //Construct the frame
	public ErosLinkFrame() {
		 //create help api
		try {
			ClassLoader cl = null;
			// Any failure while locating or loading ErosLink.hs is swallowed, so the frame still
			// opens without help.
			URL hsURL = HelpSet.findHelpSet(cl, "ErosLink.hs");
			HelpSet hs = new HelpSet(cl,hsURL);
			mainHB = hs.createHelpBroker();		
		}
		catch (Exception ee){
		}
    // Lets the frame receive window events.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      // Initialization errors are only printed, so a partly built frame can still be returned.
      initialize();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  //Component initialization
  private void initialize() throws Exception  {
  	
  	// Resolves the class once and caches it in the static field; the icons below load as resources
  	// relative to this class.
  	Class frameClass = erosLinkFrameClass == null ? erosLinkFrameClass = classForName("com.jalrebex.eroslink.ErosLinkFrame") : erosLinkFrameClass;
    openImage = new ImageIcon(frameClass.getResource("openFile.gif"));
     closeImage = new ImageIcon(frameClass.getResource("closeFile.gif"));
    helpImage = new ImageIcon(frameClass.getResource("help.gif"));
    try{
    // A missing window icon is ignored rather than aborting initialization.
    setIconImage(Toolkit.getDefaultToolkit().createImage(frameClass.getResource("et16.gif")));
    }
    catch(Exception ignored){}
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(contentLayout);
    // Closing disposes only this frame, and this_windowClosing also detaches it from the context;
    // File > Exit instead ends the whole JVM.
    this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    // Starting size only; materialize packs the frame and then applies the remembered size.
    this.setSize(new Dimension(532, 522));
    this.setTitle("ErosLink Designer Librarian");
    this.addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        this_componentResized(e);
      }
    });
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        this_windowClosing(e);
      }
    });
    statusBar.setText(" ");
    
    jMenuFile.setText("File");
    
    jMenuFileExit.setText("Exit");
    jMenuFileExit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuFileExit_actionPerformed(e);
      }
    });
    jMenuHelp.setText("Help");
    jMenuHelpAbout.setText("About");
    jMenuHelpAbout.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuHelpAbout_actionPerformed(e);
      }
    });
    openMenuItem.setText("open");
    openMenuItem.addActionListener(new ActionListener() {
    	public void actionPerformed(ActionEvent e) {
    		open(e);
    	}
    });
    // Save starts disabled because no current file exists yet; setCurrentFile and readData change
    // this later.
    saveMenuItem.setEnabled(false);
    saveMenuItem.setText("save");
    saveMenuItem.addActionListener(new ActionListener() {
    	public void actionPerformed(ActionEvent e) {
    		save(e);
    	}
    });
    saveAsMenuItem.setText("save as...");
    saveAsMenuItem.addActionListener(new ActionListener() {
    	public void actionPerformed(ActionEvent e) {
    		saveAs(e);
    	}
    });
    openMergeMenuItem.setToolTipText("merge a new file into the current data");
    openMergeMenuItem.setText("open merge");
    openMergeMenuItem.addActionListener(new ActionListener() {
    	public void actionPerformed(ActionEvent e) {
    		openMerge(e);
    	}
    });
    designerMenu.setText("designer");
    advancedMenuItem.setText("advanced");
    advancedMenuItem.addActionListener(new ActionListener() {
    	public void actionPerformed(ActionEvent e) {
    		advancedMenuItem_actionPerformed(e);
    	}
    });
    standardMenuItem.setText("standard");
    standardMenuItem.addActionListener(new ActionListener() {
    	public void actionPerformed(ActionEvent e) {
    		standardMenuItem_actionPerformed(e);
    	}
    });
    documentationMenuItem.setText("Documentation");
    // Documentation is wired to JavaHelp only when a help broker was created; otherwise, or if
    // wiring throws, the item is disabled.
    if (mainHB != null) {
    	try{
    	    documentationMenuItem.addActionListener(
                new CSH.DisplayHelpFromSource(mainHB));
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		documentationMenuItem.setEnabled(false);
    	}
    }
    else {
    	documentationMenuItem.setEnabled(false);
    }
    jMenuFile.add(openMenuItem);
    jMenuFile.add(openMergeMenuItem);
    jMenuFile.add(saveMenuItem);
	jMenuFile.add(saveAsMenuItem);
    jMenuFile.add(jMenuFileExit);
    jMenuHelp.add(documentationMenuItem);
    jMenuHelp.add(jMenuHelpAbout);
    menuBar.add(jMenuFile);
    menuBar.add(designerMenu);
    menuBar.add(jMenuHelp);
    this.setJMenuBar(menuBar);
    contentPane.add(statusBar, BorderLayout.SOUTH);
    contentPane.add(writeRoutinesPanel, BorderLayout.CENTER);
    // The panel reports its messages through this frame's status bar.
    writeRoutinesPanel.setStatusProvider(statusBar);
    designerMenu.add(standardMenuItem);
	designerMenu.add(advancedMenuItem);
  }

  //File | Exit action performed
  public void jMenuFileExit_actionPerformed(ActionEvent e) {
    // Ends the whole application, not just this window.
    System.exit(0);
  }

  //Help | About action performed
  public void jMenuHelpAbout_actionPerformed(ActionEvent e) {
    ErosLinkFrame_AboutBox dlg = new ErosLinkFrame_AboutBox(this);
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = getSize();
    Point loc = getLocation();
    // Centres the dialog over the frame. For example, a frame 532 wide at x=100 with a dialog 300
    // wide gives x = (532-300)/2 + 100 = 216.
    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
    dlg.setModal(true);
    // The dialog is modal, so this call returns only after it closes.
    dlg.show();
  }

  //Creates a librarian frame, reusing the last remembered frame size
  static ErosLinkFrame materialize(Context context, boolean isVisible) {
  	ErosLinkFrame frame = new ErosLinkFrame();
  	frame.setContext(context);
    //Pack frame
  	
    frame.pack();
    // The first frame stores its packed size with 100 added to the height. For example, a packed
    // 400x300 is stored as 400x400. Later frames reuse whatever size was last stored, including
    // sizes recorded on resize.
    if (sizeNotSet) {
    	savedWidth = frame.getWidth();
		savedHeight = frame.getHeight() + 100;
		sizeNotSet = false;
    }
	frame.setSize(savedWidth, savedHeight);

    if (isVisible) {
    frame.setVisible(true);
    }
    return frame;
  }
  
  private Context context;
  /**
   * Also passes the context to the routines panel, which works on the same data.
   */
  public void setContext(Context context) {
	this.context = context;
	writeRoutinesPanel.setContext(this.context);
	
	}

  public Context getContext() {
  	return context;
  	}
  public StatusLabel getStatusBar() {
  	return statusBar;
  	}

  /**
   * Delegates to the context, so setContext must have been called first.
   */
  public void setStimBox(ET312 stimBox) {
  	context.setStimBox(stimBox);
  	}
  
  private JMenuItem openMenuItem = new JMenuItem();
  private JMenuItem saveMenuItem = new JMenuItem();
  private JMenuItem saveAsMenuItem = new JMenuItem();
  private JMenuItem openMergeMenuItem = new JMenuItem();

  private JMenu designerMenu = new JMenu();
  private JMenuItem advancedMenuItem = new JMenuItem();
  private WriteRoutinesPanel writeRoutinesPanel = new WriteRoutinesPanel();
  private JMenuItem standardMenuItem = new JMenuItem();
  
  void advancedMenuItem_actionPerformed(ActionEvent e) {
  	// Each click opens a new advanced designer window sharing this context.
  	AdvancedDesignerFrame adf = new AdvancedDesignerFrame();
  	adf.setContext(context);
  	
  	adf.pack();
  	adf.setVisible(true);
   	
  }

  void standardMenuItem_actionPerformed(ActionEvent e) {
  	// The standard designer is created through its own factory method with the same context.
  	DesignerFrame.materialize(context);
  	
  }
  
 private final static String VERSION = "ErosLinkFrame V1-20011105";
 private final static byte DATA_VERSION = (byte) 5;
 
/**
 * All serialized content comes from Context.save; this method adds only the status-bar message.
 */
private void writeData(ObjectOutputStream out) throws IOException {
	
	context.save(out);
	if (statusBar != null) {
		statusBar.writeStatusBar("Saved");
	}

}

private void readData(ObjectInputStream in, boolean merge) throws ClassNotFoundException, IOException {
	
	// A normal open clears the models and the panel's selections first; a merge loads on top of
	// the existing data.
	if (!merge) {
		clearData();
	}
	// Drops the current file so a loaded stream is tied to no file; openFile sets the file again
	// only after a successful load.
	setCurrentFile(null);
	context.load(in);
	saveMenuItem.setEnabled(true);
	
	}
	private File currentFile;
	/**
	 * Keeps the save item's enabled state in step with whether a current file exists, passing the
	 * update to ErosLinkHelper.swingInvoker.
	 */
	private void setCurrentFile(File file) {
		this.currentFile = file;
		if (currentFile == null) {
			ErosLinkHelper.swingInvoker(new Runnable() {
				public void run() {
					saveMenuItem.setEnabled(false);
				}
			});
		}
		else {
			ErosLinkHelper.swingInvoker(new Runnable() {
				public void run() {
					saveMenuItem.setEnabled(true);
				}
			});
		}
	}
	private File getCurrentFile() {
		return currentFile;
	}
	
	/**
	 * Errors are shown in dialogs rather than thrown, so callers cannot tell whether the write
	 * succeeded.
	 */
	private void saveFile(File file) {
	
	    FileOutputStream os;
	    try {
	      os = new FileOutputStream(file);
	    }
	    catch (FileNotFoundException e) {
	      JOptionPane.showMessageDialog(this, "An I/O error has occurred. " + (e.getMessage() == null ? "" : e.getMessage()), "I/O Exception", JOptionPane.ERROR_MESSAGE);
	      return;
	    }
	    ObjectOutputStream out = null;
	
	    try {
	    	
	    	out = new ObjectOutputStream(os);
	    	writeData(out);
	      out.flush();
	    }
	    catch (IOException e) {
	      JOptionPane.showMessageDialog(this, "An I/O error has occurred. " + (e.getMessage() == null ? "" : e.getMessage()), "I/O Exception", JOptionPane.ERROR_MESSAGE);
	    }
	    try {
	    // Closing the object stream also closes the file stream beneath it; os is closed directly
	    // only when the wrapper was never created.
	    if (out != null) {
	      out.close();
	    }
		else {
		      os.close();
		    }
	    }
	    catch (IOException e) {
	      // If closing through the wrapper fails, a direct close of the file stream is still
	      // attempted.
	      try {
	        os.close();
	      }
	      catch (IOException f) {
	
	        // We are in enough trouble now
	      }
	    }
	}
	
	private void saveAs(ActionEvent ee) {
		JFileChooser fc = ErosLinkHelper.getFileChooser(getCurrentFile(), true, false);
	    if (fc.showDialog(this, "Save") == JFileChooser.APPROVE_OPTION) {
	      File file = fc.getSelectedFile();
	      // Adds the .elk extension only when the name has no dot at all. For example, "presets"
	      // becomes "presets.elk", but "my.presets" is kept as is.
	      if (file.getName().indexOf(".") < 0) {
	      	file = new File(file.getPath() + ".elk");
	        }
	      if (file.exists()) {
	        int answer = JOptionPane.showConfirmDialog(this, new String[] {"File exists, do you want to overwrite it?"}, "Overwrite file?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
	        // Any answer other than Yes cancels the save and leaves the current file unchanged.
	        if (answer != JOptionPane.YES_OPTION) {
	          return;
	        }
	      }
	      // The chosen file becomes current before writing, so it stays current even if the write
	      // then fails.
	      setCurrentFile(file);
	      saveFile(file);
	      
	     
	    }
	
	}
	
	private void save(ActionEvent e) {
		File file = getCurrentFile();
		// With no current file, save behaves as save as and asks for a location.
		if (file == null) {
			saveAs(e);
		}
		else {
			saveFile(file);
		}
		
	}
	
	private void openFile(boolean merge) {
		JFileChooser fc = ErosLinkHelper.getFileChooser(getCurrentFile(), true, false);
	    if (fc.showDialog(this, "Open") == JFileChooser.APPROVE_OPTION) {
	      File file = fc.getSelectedFile();
	      // The current file changes only when load reports success.
	      if (load(file, merge)) {
	        setCurrentFile(file);
	      }
	    }
	
	}
	
	/**
	 * Returns true only when readData completes; every failure is reported in a dialog and returns
	 * false.
	 */
	boolean load(File file, boolean merge) {
	    FileInputStream is;
	    try {
	      is = new FileInputStream(file);
	    }
	    catch (FileNotFoundException e) {
	      JOptionPane.showMessageDialog(this, e.getMessage(), "File not found", JOptionPane.ERROR_MESSAGE);
	      return false;
	    }
	    ObjectInputStream in;
	    boolean loaded = false;
	    // The ObjectInputStream constructor reads the stream header at once, so a file that is not
	    // an object stream fails here.
	    try {
	      in = new ObjectInputStream(is);
	    }
	    catch (IOException e) {
	      try {
	        is.close();
	      }
	      catch (IOException f) {
	
	        // We are in enough trouble now
	      }
	      JOptionPane.showMessageDialog(this, "File does not appear to contain valid ErosLink data", "Invalid file", JOptionPane.ERROR_MESSAGE);
	      return false;
	    }
	    try {
	
	      readData(in, merge);
	      loaded = true;
	    }
	    catch (IOException e) {
	      JOptionPane.showMessageDialog(this, "An I/O error has occurred. " + (e.getMessage() == null ? "" : e.getMessage()), "I/O Exception", JOptionPane.ERROR_MESSAGE);
	    }
	    catch (ClassNotFoundException c) {
	    	JOptionPane.showMessageDialog(this, "the file contains data not supported in this version of eroslink", "Missing stuff", JOptionPane.ERROR_MESSAGE);
	    }
	    try {
	      // Closing the object stream also closes the file stream; the file stream is closed
	      // directly only if that fails.
	      in.close();
	    }
	    catch (IOException e) {
	      try {
	        is.close();
	      }
	      catch (IOException f) {
	
	        // We are in enough trouble now
	      }
	    }
	    return loaded;
	  }

  

/**
 * Empties the shared models and clears the panel's selected preset and routine so nothing points
 * at removed data.
 */
private void clearData() {
	context.clearModels();
	
	writeRoutinesPanel.setCurrentPreset(null);
	writeRoutinesPanel.setCurrentRoutine(null);
}
  private void open(ActionEvent e) {
	openFile(false);
  }
 private void openMerge(ActionEvent e) {
	openFile(true);
  }
 private JMenuItem documentationMenuItem = new JMenuItem();


 void this_windowClosing(WindowEvent e) {
 	// Detaches this window from the context and empties its models, so a later librarian starts
 	// with empty data.
 	if (context != null) {
 		context.setLibrarianWindow(null);
 		context.clearModels();
 	}
 }

/**
 * Passes the connection state to the panel, which adjusts its controls.
 */
public void setGuiState(boolean isConnected) {
	writeRoutinesPanel.setGuiState(isConnected);
}

/**
 * Sending to the box is handled by the routines panel; the flag chooses a permanent or
 * non-permanent send.
 */
void sendPresetToBox(boolean isPermanent){
writeRoutinesPanel.sendPresetToBox(isPermanent);
}

void sendRoutineToBox(boolean isPermanent){
writeRoutinesPanel.sendRoutineToBox(isPermanent);
}

void this_componentResized(ComponentEvent e) {

    // Remembers the user's size so the next frame built by materialize opens at it.
    savedWidth = this.getWidth();
	savedHeight = this.getHeight();

}
static Class erosLinkFrameClass; 
/**
 * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
 * need no try block.
 */
static Class classForName(String className) {
    try {
        return Class.forName(className);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
}

}
