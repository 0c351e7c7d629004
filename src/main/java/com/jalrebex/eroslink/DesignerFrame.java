/*
 * Hosts a DesignerPanel in a window whose File menu holds the single item Update Routines, which
 * pushes the panel's work back into the shared Context. The two static materialize methods are the
 * entry points. Both build the frame with a context and the last remembered size. One then picks
 * an unused default routine name, the other loads an existing routine's name, description and
 * content, before the window is shown. Resizing any designer window updates the static width and
 * height, so the next window opens at that size.
 */
package com.jalrebex.eroslink;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class DesignerFrame extends JFrame {
	private DesignerPanel designerPanel = new DesignerPanel();
	private JMenuBar menuBar = new JMenuBar();
	private JMenu fileMenu = new JMenu();
	private JMenuItem openItem = new JMenuItem();
	private JMenuItem saveItem = new JMenuItem();
	private JMenuItem saveAsItem = new JMenuItem();
	private JMenuItem updateRoutinesItem = new JMenuItem();
	private JMenuItem closeItem = new JMenuItem();
	/**
	 * Static, so the size is shared by all designer windows and persists between them.
	 */
	private static int frameWidth = 760;
	private static int frameHeight = 535;

	public DesignerFrame() {
		try {
			initUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
		designerPanel.setDisposeWindow(this);
	}

	private void initUi() throws Exception {
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setJMenuBar(menuBar);
		setTitle("ErosLink Advanced Designer");
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				this_componentResized(e);
			}
		});
		// The class lookup is cached in erosLinkFrameClass; any Exception while loading the icon
		// is swallowed and the frame keeps the default icon.
		try {
			setIconImage(Toolkit.getDefaultToolkit()
					.createImage(
							(erosLinkFrameClass == null ? (erosLinkFrameClass = loadClass("com.jalrebex.eroslink.ErosLinkFrame"))
									: erosLinkFrameClass)
									.getResource("et16.gif")));
		} catch (Exception exception) {
		}
		fileMenu.setText("File");
		openItem.setText("Open...");
		saveItem.setText("Save...");
		saveAsItem.setText("Save as...");
		updateRoutinesItem.setText("Update Routines");
		updateRoutinesItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateRoutinesMenuItem_actionPerformed(e);
			}
		});
		closeItem.setText("Close");
		fileMenu.add(updateRoutinesItem);
		menuBar.add(fileMenu);
		getContentPane().add(designerPanel, "Center");
	}

	void setContext(Context context) {
		designerPanel.setContext(context);
	}

	void updateRoutinesMenuItem_actionPerformed(ActionEvent e) {
		designerPanel.updateInContext();
	}

	void mergeRoutine(Routine routine) {
		designerPanel.mergeRoutine(routine);
	}

	private static DesignerFrame createFrame(Context context) {
		DesignerFrame designerFrame = new DesignerFrame();
		designerFrame.setContext(context);
		designerFrame.setSize(frameWidth, frameHeight);
		return designerFrame;
	}

	static void materialize(Context context) {
		DesignerFrame designerFrame = createFrame(context);
		designerFrame.setDefaultRoutineName(context);
		designerFrame.setVisible(true);
	}

	// picks the first "New Routine" name not yet used in the context
	private void setDefaultRoutineName(Context context) {
		// Tries "New Routine", then "New Routine-1", "-2" and so on; if the first two are taken,
		// the loop tests "-1" (taken, trial becomes 2), then "-2" (free), and settles on "New
		// Routine-2".
		long trial = 1L;
		String name = "New Routine";
		for (Routine routine = context.getRoutine(name); routine != null; routine = context
				.getRoutine(name = (new StringBuilder())
						.append("New Routine-").append(trial++).toString()))
			;
		setRoutineName(name);
	}

	static void materialize(Context context, Routine routine) {
		DesignerFrame frame = createFrame(context);
		// Name and description are set before the routine content is merged into the panel.
		frame.setRoutineName(routine.getName());
		frame.setRoutineDescription(routine.getDescription());
		frame.mergeRoutine(routine);
		frame.setVisible(true);
	}

	void setRoutineName(String name) {
		designerPanel.setRoutineName(name);
	}

	void setRoutineDescription(String desc) {
		designerPanel.setRoutineDescription(desc);
	}

	void this_componentResized(ComponentEvent e) {
		// Recorded on every resize so createFrame uses it for the next window.
		frameWidth = getWidth();
		frameHeight = getHeight();
	}

	
	static Class erosLinkFrameClass;

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
