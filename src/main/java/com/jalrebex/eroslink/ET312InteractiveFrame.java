/*
 * Runs a Swing window that shows the current mode of an ET312 stim box and holds two
 * ET312InteractiveChannelPanel controls, one per channel. It can write the channel settings to the
 * box as a routine, and it can save these settings to a file and restore them. A daemon Updater
 * thread polls both panels every 100 ms and refreshes the mode label and the channel enablement
 * every seventh pass. It skips any pass while the busy flag is set. New Routine sends a fixed
 * temporary routine and remembers the mode it landed in; Download Routine, Load and Save run on
 * worker threads. Those threads share the busy flag, routineDownloaded and downloadedMode, which
 * gate both polling and which buttons setGuiState enables.
 */
package com.jalrebex.eroslink;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * materialize is the path that also sets the context and starts polling; the no-argument
 * constructor only builds the widgets.
 */
public class ET312InteractiveFrame extends JFrame
{

    private       GridBagLayout                contentLayout                      = new GridBagLayout();
    private       JButton                      downloadRoutineButton              = new JButton();
    /**
     * Last mode number read from the box or from a file. It is compared with downloadedMode to
     * decide whether the routine flag is saved and whether Download Routine is enabled.
     */
    private       byte                         currentModeNum                     = 1;
    /**
     * Read and written through setBusy and isBusy, which lock the frame. While it is true the
     * Updater skips its passes, so it does not poll the panels during a download, save or load.
     */
    private       boolean                      busy                               = false;
    /**
     * Counts the Updater passes made while not busy; it is reset to 0 each time the mode display
     * is refreshed.
     */
    private       int                          updateCounter                      = 0;
    /**
     * Used in two places: the Updater refreshes the mode display once the counter exceeds it
     * (every seventh pass), and readData waits up to this many times for a temporary routine.
     */
    private final int                          maxUpdateTicks                     = 6;
    /**
     * Remembers whether setDisableAll(true) was last applied, so the panels are toggled only when
     * the mode changes group, not on every poll.
     */
    private       boolean                      channelsDisabled                   = false;
    /**
     * One reusable runnable: updateModeDisplay stores the latest name in it before posting it to
     * the event thread.
     */
    private       UpdateGui                    updateGui                          = new UpdateGui();

    /**
     * Volatile because the download worker thread writes it and setGuiState reads it on another
     * thread; while true, both routine buttons stay disabled.
     */
    private volatile boolean routineRunning = false;
    private Context context;

    private JLabel modeNameLabel = new JLabel();
    /**
     * Accepted file headers. V1 files lack the four box version bytes and the routine flag, V2
     * files carry both, and save writes only V2.
     */
    private static final String FILE_HEADER_V1 = "ErosLinkET312InteractiveFrame V1-20020725";
    private static final String FILE_HEADER_V2 = "ErosLinkET312InteractiveFrame V2-20030519";
    /**
     * Format version handed to both the read helper and the write helper.
     */
    private static final byte SERIAL_VERSION = 5;

    /**
     * File last loaded or chosen in Save as; setCurrentFile enables the Save button exactly while
     * it is non-null.
     */
    private File     currentFile;
    private JButton  loadButton       = new JButton();
    private JButton  saveButton       = new JButton();
    private JButton  saveAsButton     = new JButton();
    private JScrollPane scrollPane       = new JScrollPane();
    private JPanel           channelsPanel  = new JPanel();
    private ET312InteractiveChannelPanel channelB = new ET312InteractiveChannelPanel(ET312.ChannelID.B);
    private ET312InteractiveChannelPanel channelA = new ET312InteractiveChannelPanel(ET312.ChannelID.A);
    private GridBagLayout    channelsLayout = new GridBagLayout();
    private JButton          newRoutineButton = new JButton();
    /**
     * Set once a New Routine send succeeds; together with downloadedMode it marks which device
     * mode holds the temporary routine.
     */
    private boolean routineDownloaded = false;
    private byte downloadedMode = (byte)1;
    private JButton helpButton = new JButton();
    private StatusLabel statusBar = new StatusLabel();

    /**
     * A failure in initGui is only printed, so the frame is still created with whatever widgets
     * were set up before the failure.
     */
    public ET312InteractiveFrame()
    {
        try
        {
            initGui();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initGui() throws Exception
    {

        // Disposing on close stops the frame showing, which ends the Updater loop; windowClosing
        // also clears the context's reference to this frame.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.setTitle("ErosLink Interactive Controls");
        this.addWindowListener(
                new java.awt.event.WindowAdapter()
                {
                    ET312InteractiveFrame frame = ET312InteractiveFrame.this;

                    public void windowClosing(WindowEvent e)
                    {
                        frame.this_windowClosing(e);
                    }
                }
        );

        // The icon is loaded relative to the ErosLinkFrame class, whose Class object is cached in
        // erosLinkFrameClass on first use. Any failure leaves the default icon.
        try
        {
            java.awt.Image img = java.awt.Toolkit.getDefaultToolkit().createImage(
                    ( erosLinkFrameClass == null ? erosLinkFrameClass = classForName( "com.jalrebex.eroslink.ErosLinkFrame" ) : erosLinkFrameClass ).getResource( "et16.gif" ) );
            this.setIconImage(img);
        }
        catch (Exception e)
        {
        }


        getContentPane().setLayout(contentLayout);
        // Download stays disabled until setGuiState sees a successful temporary routine in the
        // current mode.
        downloadRoutineButton.setEnabled(false);
        downloadRoutineButton.setText("Download Routine");
        downloadRoutineButton.addActionListener(
                new java.awt.event.ActionListener()
                {
                    ET312InteractiveFrame frame = ET312InteractiveFrame.this;

                    public void actionPerformed(ActionEvent e)
                    {
                        frame.downloadRoutineButton_actionPerformed(e);
                    }
                }
        );

        loadButton.setToolTipText("Load a set of settings");
        loadButton.setText("Load");
        loadButton.addActionListener(
                new java.awt.event.ActionListener()
                {
                    ET312InteractiveFrame frame = ET312InteractiveFrame.this;

                    public void actionPerformed(ActionEvent e)
                    {
                        frame.loadButton_actionPerformed(e);
                    }
                }
        );

        // Save is enabled later by setCurrentFile, once a file is known.
        saveButton.setEnabled(false);
        saveButton.setToolTipText("Overwrites last loaded file with current settings");
        saveButton.setText("Save");
        saveButton.addActionListener(
                new java.awt.event.ActionListener()
                {
                    ET312InteractiveFrame frame = ET312InteractiveFrame.this;

                    public void actionPerformed(ActionEvent e)
                    {
                        frame.saveButton_actionPerformed(e);
                    }
                }
        );

        saveAsButton.setToolTipText("save a set of settings");
        saveAsButton.setText("Save as...");
        saveAsButton.addActionListener(
                new java.awt.event.ActionListener()
                {
                    ET312InteractiveFrame frame = ET312InteractiveFrame.this;

                    public void actionPerformed(ActionEvent e)
                    {
                        frame.saveAsButton_actionPerformed(e);
                    }
                }
        );

        modeNameLabel.setText("...");

        channelsPanel.setLayout(channelsLayout);

        channelB.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(142, 142, 142)), "Channel B"));
        channelA.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(142, 142, 142)), "Channel A"));

        newRoutineButton.setText("New Routine");
        newRoutineButton.addActionListener(
                new java.awt.event.ActionListener()
                {
                    ET312InteractiveFrame frame = ET312InteractiveFrame.this;

                    public void actionPerformed(ActionEvent e)
                    {
                        frame.newRoutineButton_actionPerformed(e);
                    }
                }
        );

        helpButton.setText("Help");
        helpButton.addActionListener(
                new java.awt.event.ActionListener()
                {
                    ET312InteractiveFrame frame = ET312InteractiveFrame.this;

                    public void actionPerformed(ActionEvent e)
                    {
                        frame.helpButton_actionPerformed(e);
                    }
                }
        );

        statusBar.setText("...");

        // Grid rows: row 0 holds the mode label across six columns, and row 1 holds the scrolling
        // channel panels, which take all extra space. Row 3 holds the six buttons in columns 0 to
        // 5, and row 4 holds the status bar.
        getContentPane().add(downloadRoutineButton,   new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().add(modeNameLabel,   new GridBagConstraints(0, 0, 6, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));
        getContentPane().add(loadButton,  new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().add(saveButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().add(saveAsButton,  new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().add(scrollPane, new GridBagConstraints(0, 1, 6, 1, 1.0D, 1.0D
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().add(newRoutineButton, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().add(helpButton, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().add(statusBar, new GridBagConstraints(0, 4, 6, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        scrollPane.getViewport().add(channelsPanel, null);
        // channelB goes in column 1 and channelA in column 0, so A is shown on the left even
        // though B is added first.
        channelsPanel.add(channelB, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        channelsPanel.add(channelA, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Builds the frame, binds it to the context and packs it, shows it if asked, then starts the
     * daemon polling thread. The Updater loop runs only while the frame is showing, so with
     * visible false it finds the frame hidden and ends at once.
     */
    static ET312InteractiveFrame materialize(Context context, boolean visible)
    {
        ET312InteractiveFrame result = new ET312InteractiveFrame();
        result.setContext(context);
        result.pack();
        if (visible)
            result.setVisible(true);

        Thread updateThread = new Thread(result.new Updater(), "ET312InteractiveFrame");
        updateThread.setDaemon(true);
        updateThread.start();

        return result;
    }

    /**
     * Locks the same monitor the Updater holds during a pass, so setBusy(true) waits for any pass
     * in progress to finish.
     */
    private synchronized void setBusy(boolean value)
    {
        busy = value;
    }

    private synchronized boolean isBusy()
    {
        return busy;
    }

    /**
     * Reads the mode from the box and enables or disables both channel panels by mode group. It
     * then tells each panel its effective mode and posts the new label text to the event thread.
     * Returns quietly when there is no context or no box.
     */
    private void updateModeDisplay()
    {
        if (context == null)
            return;

        ET312 stim = context.getStimBox();
        if (stim == null)
            return;

        // Mode numbers are signed bytes, which is why the cases below include negative values such
        // as -128.
        currentModeNum = stim.getCurrentModeNum();

        // in these modes the channel controls are disabled
        switch( currentModeNum )
        {
            case -128:
            case -125:
            case -124:
            case -123:
            case -122:
            case -121:
            case 124:
            case 125:
            case 126:

                // The flag check keeps repeated polls within the same group from calling
                // setDisableAll again.
                if (!channelsDisabled)
                {
                    channelA.setDisableAll(true);
                    channelB.setDisableAll(true);
                    channelsDisabled = true;
                }
                break;

            default:
                // Leaving the disabled group, for example going from 124 to 1, enables both panels
                // once and clears the flag.
                if (channelsDisabled)
                {
                    channelA.setDisableAll(false);
                    channelB.setDisableAll(false);
                    channelsDisabled = false;
                }
        }

        // mode 127: each channel runs its own mode
        if (currentModeNum == 127)
        {
            // In split mode each panel gets its own sub-mode. The label then shows the split mode
            // name, a colon, and the A and B names separated by a comma.
            byte modeA = stim.getCurrentSplitAModeNum();
            byte modeB = stim.getCurrentSplitBModeNum();

            channelA.setCurrentModeNumInfo(modeA);
            channelB.setCurrentModeNumInfo(modeB);

            updateGui.setModeName( ET312.getModeName(currentModeNum) + ": " + ET312.getModeName(modeA) + ", " + ET312.getModeName(modeB));
        } else
        {
            // Outside split mode both panels receive the same mode number.
            channelA.setCurrentModeNumInfo(currentModeNum);
            channelB.setCurrentModeNumInfo(currentModeNum);


            updateGui.setModeName(ET312.getModeName(currentModeNum));
        }

        // This method runs on the polling thread or the load thread, so the label changes through
        // invokeLater. Because the same UpdateGui instance is reused, a post still pending shows
        // whatever name was stored last.
        SwingUtilities.invokeLater(updateGui);
    }

    /**
     * Builds a raw byte string from a fixed prefix, channel A's data, a fixed separator and
     * channel B's data. It sends that string as a module set whose permanent flag comes from the
     * caller. Each stage runs only while ok is still true, and unlike New Routine it does not
     * change downloadedMode or routineDownloaded.
     */
    private void downloadRoutine(boolean permanent)
    {
        statusBar.writeStatusBar("Beginning routine download");

        RawIngredient rawIngredient = new RawIngredient();
        rawIngredient.setInstanceName("1");

        StringBuffer buffer = new StringBuffer(100);
        buffer.append("0x86 0x01   0x85 0x01  ");

        // Busy is held only while the panels append their data, so no Updater pass runs between
        // the two appends. It is cleared before the device I/O starts.
        this.setBusy(true);
        channelA.appendRawData(buffer);

        buffer.append("   0x85 0x02   ");
        channelB.appendRawData(buffer);

        rawIngredient.setRawBytesString(buffer.toString());

        this.setBusy(false);

        DefaultListModel inMem = new DefaultListModel();
        DefaultListModel outMem = new DefaultListModel();
        ET312.ModuleSet mset = null;

        boolean ok = true;
        try
        {
            // An EOFException while the module set is being created is reported as a failed
            // download, and the later stages are skipped.
            mset = context.getStimBox().createModuleSet(permanent, inMem, outMem);
        }catch (EOFException e)
        {
            JOptionPane.showMessageDialog(this,
                    "Communication with your device failed, the routine was not downloaded.",
                    "Download failed",
                    JOptionPane.ERROR_MESSAGE);
            ok = false;
        }

        if (ok)
        {
            ET312 box = context.getStimBox();
            // The box writes its progress to this frame's status bar only while the frame is
            // showing.
            if ( ( box != null )
                    &&
                 ( isShowing() ) )
            {
                box.setStatusProvider(this.getStatusBar());
            }
            // The raw ingredient writes into the in and out memory lists made for this module set;
            // the module is then added under the name direct1.
            rawIngredient.genLowLevel("direct",inMem, outMem);
            ok = mset.add("direct1", 1);
        }

        if (ok)
        {
            try
            {
                // A false return ends the sequence without a dialog; OutOfDeviceMemory shows a
                // dialog and also ends it.
                ok = mset.resolve_and_generate();
            }catch( ET312.OutOfDeviceMemory oodm )
            {
                JOptionPane.showMessageDialog(this,
                        new String[]{"There is insufficient memory in your device to perform",
                                     "the reqested action. Either reduce the number of routines",
                                     "you are trying to write, or perform an erase first."},
                        "Insufficient Memory",
                        JOptionPane.INFORMATION_MESSAGE);
                ok = false;
            }
        }

        if (ok)
        {
            try
            {
                mset.send();
            }catch( ET312.ResultWouldBeOutOfRange rwboor )
            {
                // ResultWouldBeOutOfRange is reported as having too few free user modes on the
                // device.
                JOptionPane.showMessageDialog(this,
                        new String[]{"There are insufficient free user modes in your device to perform",
                                     "the reqested action. Either reduce the number of routines",
                                     "you are trying to write, or perform an erase first."},
                        "Insufficient Free Modes",
                        JOptionPane.INFORMATION_MESSAGE);
                int i = 0;
            }
        }
    }

    /**
     * Runs the permanent download on its own thread. routineRunning is true for the whole
     * download, so setGuiState keeps both routine buttons disabled.
     */
    void downloadRoutineButton_actionPerformed(ActionEvent e)
    {
        Thread routineRunner = new Thread(
                new Runnable()
                {
                    public void run()
                    {
                        routineRunning = true;
                        downloadRoutine(true);
                        routineRunning = false;
                    }
                }
                , "Download routine"
        );

        routineRunner.start();
    }

    /**
     * Passes the same context to both channel panels; the rest of the frame reaches the box
     * through it each time it needs the box.
     */
    public void setContext(Context value)
    {
        this.context = value;

        channelA.setContext(context);
        channelB.setContext(context);
    }

    /**
     * Runs on a separate thread because readData talks to the box and can sleep for seconds: up to
     * 3 s (6 × 500 ms) waiting for a routine, plus a fixed 1 s pause.
     */
    void loadButton_actionPerformed(ActionEvent e)
    {
        Thread loadThread = new Thread(
                new Runnable()
                {
                    public void run()
                    {
                        chooseAndLoad();
                    }
                }
                ,"Load file"
        );

        loadThread.start();
    }

    /**
     * With no file yet, Save behaves as Save as; otherwise it overwrites the current file on a
     * worker thread without prompting.
     */
    void saveButton_actionPerformed(ActionEvent e)
    {
        final File file = getCurrentFile();
        if (file == null)
        {
            saveAsButton_actionPerformed(e);
        } else
        {
            Thread fileSaver = new Thread(
                    new Runnable()
                    {
                        public void run()
                        {
                            save(file);
                        }
                    }
                    ,"Save file"
            );

            fileSaver.start();
        }
    }

    /**
     * The chooser and the overwrite prompt run on the calling thread; only writing the file moves
     * to a worker thread.
     */
    void saveAsButton_actionPerformed(ActionEvent e)
    {
        JFileChooser chooser = ErosLinkHelper.getFileChooser(getCurrentFile(),
                false,
                true);

        int dialogResult = chooser.showDialog(this, "Save");
        if (dialogResult == JFileChooser.APPROVE_OPTION)
        {
            File chosen = chooser.getSelectedFile();
            // A name with no dot at all gets .eis appended: "routine" becomes "routine.eis", while
            // "my.routine" is kept as it is.
            if (chosen.getName().indexOf(".") < 0)
            {
                chosen = new File(chosen.getPath().concat(".eis"));
            }

            if (chosen.exists())
            {
                // Answering anything but Yes returns before currentFile changes.
                if (JOptionPane.showConfirmDialog(this,
                        new String[]{"File exists, do you want to overwrite it?"},
                        "Overwrite file?",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE)
                        != JOptionPane.YES_OPTION)
                    return;
            }

            // The chosen file becomes the Save target before writing, even if the write later
            // fails.
            setCurrentFile(chosen);
            Thread fileSaver = new Thread(
                    new Runnable()
                    {
                        public void run()
                        {
                            save(getCurrentFile());
                        }
                    }
                    ,"SaveAs file"
            );

            fileSaver.start();
        }
    }

    /**
     * Writes the V2 layout in the fixed order that readData reads back: header, serial data, an
     * empty file name, four box version bytes, a timestamp string, the mode byte and the routine
     * flag. Channel A, channel B and a CRC record follow. Does nothing when no box is connected.
     */
    private void save(ObjectOutputStream objectoutputstream) throws IOException
    {
        ET312 stimBox = context.getStimBox();
        if (stimBox == null)
            return;

        // Busy stays set if a write throws; the caller save(File) clears it.
        setBusy(true);

        SerializeWriteHelper serializeWriteHelper = SerializeWriteHelper.getInstance( objectoutputstream , SERIAL_VERSION );
        serializeWriteHelper.writeStringObject(FILE_HEADER_V2);

        ErosLinkHelper.saveSerial(serializeWriteHelper, context);

        serializeWriteHelper.writeStringObject(""); // file name, left empty

        serializeWriteHelper.writeByte( stimBox.getBoxInternalRev() );
        serializeWriteHelper.writeByte( stimBox.getBoxMajorVersion() );
        serializeWriteHelper.writeByte( stimBox.getBoxMinorVersion() );
        serializeWriteHelper.writeByte( stimBox.getBoxModel() );

        // Stored as plain text; readData only skips over it.
        serializeWriteHelper.writeStringObject(new java.util.Date().toString());

        serializeWriteHelper.writeByte(currentModeNum);
        // The flag is true only when the current mode is the one holding the temporary routine:
        // with routineDownloaded set, downloadedMode 5 and currentModeNum 5 it writes true, and
        // with currentModeNum 1 it writes false.
        if (routineDownloaded && (currentModeNum == downloadedMode))
        {
            serializeWriteHelper.writeBoolean(true);
        }else
        {
            serializeWriteHelper.writeBoolean(false);
        }

        // The panels write straight to the object stream, not through the helper, so their data
        // sits between the routine flag and the CRC record.
        channelA.save(objectoutputstream);
        channelB.save(objectoutputstream);

        serializeWriteHelper.recordCrc();

        setBusy(false);
        if(statusBar != null)
        {
            statusBar.writeStatusBar("Saved");
        }
    }

    /**
     * Reads the layout that save writes and puts the box into the saved mode, first sending the
     * temporary routine if the file records one and none has been sent yet. It then restores both
     * panels and, if a routine was recorded, writes their data to the box as a non-permanent
     * routine. Returns whether a routine was recorded, and the throws raised directly here clear
     * busy first.
     */
    private boolean readData(ObjectInputStream objectinputstream)
            throws ClassNotFoundException, IOException
    {
        ET312 stimBox = context.getStimBox();
        if (stimBox == null)
            return false;

        setBusy(true);

        SerializeReadHelper serializeReadHelper = SerializeReadHelper.getInstance( objectinputstream , SERIAL_VERSION );

        String fileHeader = serializeReadHelper.readStringObject();
        if (fileHeader.compareTo(FILE_HEADER_V1) != 0 &&
            fileHeader.compareTo(FILE_HEADER_V2) != 0 )
        {
            setBusy(false);
            throw new IOException("Unrecognized version of " + getClass().getName());
        }

        ErosLinkHelper.loadSerial(serializeReadHelper);

        // Every field is read in the same order save writes it, and values not used are still read
        // so that the stream stays aligned.
        serializeReadHelper.readStringObject(); // filename

        int boxInternalRev = 0;
        int boxMajorVersion = 0;
        int boxMinorVersion = 0;
        int boxModel = 0;

        // Only V2 files carry the four version bytes; for V1 files they stay 0.
        if (fileHeader.compareTo(FILE_HEADER_V1) != 0)
        {
            boxInternalRev = serializeReadHelper.readByte();
            boxMajorVersion = serializeReadHelper.readByte();
            boxMinorVersion = serializeReadHelper.readByte();
            boxModel = serializeReadHelper.readByte();
        }

        serializeReadHelper.readStringObject(); // timestamp

        currentModeNum = serializeReadHelper.readByte();
        boolean routineRecorded = false;
        // V1 files have no routine flag, so a user mode number is taken to mean the file recorded
        // a routine.
        if (fileHeader.compareTo(FILE_HEADER_V1) != 0)
        {
            routineRecorded = serializeReadHelper.readBoolean();
        }
        else if (ET312.isUserModeNum( currentModeNum ) )
        {
            routineRecorded = true;
        }

        if (routineRecorded)
        {
            // When this frame has not yet sent a temporary routine, it sends one now on this
            // thread. The loop then checks routineDownloaded up to maxUpdateTicks times, 500 ms
            // apart (3 s in all), and an interrupt ends the wait early.
            if (!routineDownloaded)
            {
                newRoutineButton_actionPerformed(null);
                for (int i = 0;
                     (i < maxUpdateTicks)
                     &&
                     (!routineDownloaded);
                     i++)
                {
                    try
                    {
                        Thread.sleep(500);
                    }catch( InterruptedException ie )
                    {
                        break;
                    }
                }

                // If no routine was sent, the load stops here with busy cleared.
                if( !routineDownloaded )
                {
                    setBusy(false);
                    throw new IOException("Unable to load routine");
                }

                // The box is switched to the mode that holds the routine, not to the saved mode
                // number, and both panels and the label are refreshed from the box.
                stimBox.setCurrentMode(downloadedMode);
                channelA.updateFromBox(true);
                channelB.updateFromBox(true);
                updateModeDisplay();
            }else
            {
                stimBox.setCurrentMode(downloadedMode);
                channelA.updateFromBox(true);
                channelB.updateFromBox(true);
                updateModeDisplay();
            }
        } else
        {
            // Without a routine, the saved mode number is selected directly.
            stimBox.setCurrentMode(currentModeNum);
            channelA.updateFromBox(true);
            channelB.updateFromBox(true);
            updateModeDisplay();
        }

        // Fixed one-second pause before the panels read their saved settings; an interrupt only
        // shortens it.
        try
        {
            Thread.sleep( 1000 );
        }catch( InterruptedException ie )
        {
        }

        // Must come after the header fields and keep the A-then-B order that save uses.
        channelA.load( objectinputstream );
        channelB.load( objectinputstream );

        // The restored panel data is written to the box with permanent set to false.
        if (routineRecorded)
        {
            downloadRoutine(false);
        }

        if(statusBar != null)
        {
            statusBar.writeStatusBar("Loaded");
        }

        // The CRC check comes last, after all fields and both channels' data have been read.
        if(!serializeReadHelper.isReadAndCheckCrcOk())
        {
            setBusy(false);
            throw new IOException(getClass().getName() + " data is corrupted");
        }

        setBusy(false);
        return routineRecorded;
    }

    private void setCurrentFile(File file)
    {
        currentFile = file;
        if (currentFile != null)
        {
            saveButton.setEnabled(true);
        } else
        {
            saveButton.setEnabled(false);
        }
    }

    private File getCurrentFile()
    {
        return currentFile;
    }

    /**
     * Opens the file, writes through save(ObjectOutputStream) and shows any I/O error in a dialog.
     * Closing falls back to the raw file stream when the object stream was never created or failed
     * to close.
     */
    private void save(File file)
    {
        FileOutputStream fileoutputstream;
        try
        {
            fileoutputstream = new FileOutputStream(file);
        }catch( FileNotFoundException fnfe )
        {
            JOptionPane.showMessageDialog(this,
                    fnfe.getMessage(),
                    "I/O Exception",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        ObjectOutputStream objectoutputstream = null;
        try
        {
            objectoutputstream = new ObjectOutputStream(fileoutputstream);
            save(objectoutputstream);
            objectoutputstream.flush();
        }catch( IOException ie )
        {
            // save(ObjectOutputStream) leaves busy set when it throws, so it is cleared here.
            setBusy(false);
            JOptionPane.showMessageDialog(this,
                    ie.getMessage(),
                    "I/O Exception",
                    JOptionPane.ERROR_MESSAGE);
        }

        try
        {
            if(objectoutputstream != null)
            {
                objectoutputstream.close();
            } else
            {
                fileoutputstream.close();
            }
        }catch( IOException ie )
        {
            try
            {
                fileoutputstream.close();
            }catch( IOException ie2 )
            {
            }
        }
    }

    /**
     * Returns true only when readData finished and reported a recorded routine; any failure is
     * shown in a dialog and the method returns false.
     */
    boolean load(File file)
    {
        FileInputStream fileinputstream;
        try
        {
            fileinputstream = new FileInputStream(file);
        } catch (FileNotFoundException fnfe)
        {
            JOptionPane.showMessageDialog(this,
                                          fnfe.getMessage(),
                                          "File not found",
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        boolean routineLoaded = false;
        ObjectInputStream objectinputstream;
        try
        {
            // The ObjectInputStream constructor reads the stream header, so a file not written by
            // an ObjectOutputStream fails here and is reported as invalid.
            objectinputstream = new ObjectInputStream(fileinputstream);
        } catch (IOException ie)
        {
            try
            {
                fileinputstream.close();
            }
            catch (IOException ie2)
            {
            }
            JOptionPane.showMessageDialog(this, "File does not appear to contain valid ErosLink data", "Invalid file", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        try
        {
            routineLoaded = readData(objectinputstream);
        }catch( IOException ie )
        {
            JOptionPane.showMessageDialog(this,
                    ie.getMessage(),
                    "I/O Exception",
                    JOptionPane.ERROR_MESSAGE);
        }catch( ClassNotFoundException cnfe )
        {
            JOptionPane.showMessageDialog(this,
                    "the file contains data not supported in this version of eroslink",
                    "Missing stuff",
                    JOptionPane.ERROR_MESSAGE);
        }finally
        {
            // readData leaves busy set when a read throws
            setBusy(false);
        }

        // If closing the object stream fails, the underlying file stream is closed directly.
        try
        {
            objectinputstream.close();
        }catch( IOException ie )
        {
            try
            {
                fileinputstream.close();
            } catch (IOException ie2)
            {
            }

        }
        return routineLoaded;
    }

    /**
     * The chosen file becomes the current file before loading, so Save later targets it even when
     * the load fails. Cancelling returns false and leaves the current file unchanged.
     */
    private boolean chooseAndLoad()
    {
        JFileChooser chooser = ErosLinkHelper.getFileChooser(getCurrentFile(),
                                                              false,
                                                              true);

        int dialogResult = chooser.showDialog(this, "Open");
        boolean result = false;
        if (dialogResult == JFileChooser.APPROVE_OPTION)
        {
            File chosen = chooser.getSelectedFile();
            setCurrentFile(chosen);
            result = load(chosen);
        }
        return result;
    }

    /**
     * Tells the context that the interactive window is gone; DISPOSE_ON_CLOSE then disposes the
     * frame itself.
     */
    void this_windowClosing(WindowEvent e)
    {
        if(context != null)
            context.setInteractWindow(null);
    }

    /**
     * New Routine is enabled when connected and no permanent download is running. Download Routine
     * also needs the temporary routine to sit in the current mode: downloadedMode 5 with
     * currentModeNum 5 enables it, and currentModeNum 1 disables it.
     */
    void setGuiState( boolean connected )
    {
        if( connected && !routineRunning )
        {
            newRoutineButton.setEnabled( true );
            if (routineDownloaded &&
                    (currentModeNum == downloadedMode))
            {
                downloadRoutineButton.setEnabled( true );
            }
            else
            {
                downloadRoutineButton.setEnabled( false );
            }
        }else
        {
            newRoutineButton.setEnabled(false);
            downloadRoutineButton.setEnabled(false);
        }
    }

    public StatusLabel getStatusBar()
    {
        return statusBar;
    }

    /**
     * Sends a fixed, non-permanent routine on the calling thread: the event thread when clicked,
     * or the load thread when called from readData. On success it records the mode returned by
     * getLastTopModeWritten as downloadedMode. An EOFException from the box ends it without a
     * dialog.
     */
    void newRoutineButton_actionPerformed(ActionEvent e)
    {
        RawIngredient rawIngredient = new RawIngredient();
        rawIngredient.setInstanceName("1");

        // The raw string is fixed and does not depend on either channel panel.
        rawIngredient.setRawBytesString("0x85 0x03   0x86 01  0x9a 0x02   0xac 0x01   0xb5 0x01   0xbe 0x01");

        statusBar.writeStatusBar("Beginning temporary routine download");

        DefaultListModel inMem = new DefaultListModel();
        DefaultListModel outMem = new DefaultListModel();

        boolean ok = true;
        ET312.ModuleSet mset = null;

        try
        {
            mset = context.getStimBox().createModuleSet(false, inMem, outMem);
        }catch (EOFException e2)
        {
            ok = false;
        }

        if (ok)
        {
            ET312 box = context.getStimBox();
            if ( ( box != null )
                    &&
                    ( isShowing() ) )
            {
                box.setStatusProvider(this.getStatusBar());
            }
            rawIngredient.genLowLevel("direct", inMem, outMem);
            ok = mset.add("direct1", 1);
        }

        if (ok)
        {
            try
            {
                ok = mset.resolve_and_generate();
            } catch (ET312.OutOfDeviceMemory oodm)
            {
                JOptionPane.showMessageDialog(this,
                                              new String[]{"There is insufficient memory in your device to perform",
                                              "the reqested action. Either reduce the number of routines",
                                              "you are trying to write, or perform an erase first."},
                                              "Insufficient Memory",
                                              JOptionPane.INFORMATION_MESSAGE);
                ok = false;
            }
        }

        if (ok)
        {
            try
            {
                ok = mset.send();
            } catch (ET312.ResultWouldBeOutOfRange rwboor)
            {
                JOptionPane.showMessageDialog(this,
                                              new String[]{"There are insufficient free user modes in your device to perform",
                                              "the reqested action. Either reduce the number of routines",
                                              "you are trying to write, or perform an erase first."},
                                              "Insufficient Free Modes",
                                              JOptionPane.INFORMATION_MESSAGE);
                ok = false;
            }

            // downloadedMode and routineDownloaded change only after send returns true.
            if (ok)
            {
                downloadedMode = mset.getLastTopModeWritten();
                routineDownloaded = true;
            }
        }
    }

    void helpButton_actionPerformed(ActionEvent e)
    {
        ErosLinkHelper.showHelp(context);
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the call
     * can sit inside the icon expression.
     */
    static Class classForName( String s )
    {
        try
        {
            return Class.forName(s);
        }catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Cache for the Class object found by classForName during the icon lookup; null until first
     * used.
     */
    static Class erosLinkFrameClass;
    interface Marker {}

    /**
     * Reused for every label update: it holds the latest name set by updateModeDisplay and applies
     * it on the event thread.
     */
    private final class UpdateGui implements Runnable
    {
        private String modeName;

        public void setModeName(String value)
        {
            modeName = value;
        }

        public void run()
        {
            modeNameLabel.setText( modeName );
        }
    }

    /**
     * Polls while the frame is showing. On each pass that is not busy it refreshes both panels
     * from the box, and every seventh such pass it also refreshes the mode display. Holding the
     * frame's monitor during a pass makes setBusy wait for that pass to finish.
     */
    private class Updater implements Runnable
    {
        public void run()
        {
            while( isShowing() )
            {
                synchronized( ET312InteractiveFrame.this )
                {
                    if (!isBusy())
                    {
                        channelA.updateFromBox(false);
                        channelB.updateFromBox(false);
                        // The counter runs from 1 to 7; at 7 it is reset to 0 and the mode display
                        // refreshes, so with 100 ms sleeps this happens roughly every 0.7 s plus
                        // polling time.
                        updateCounter++;
                        if (updateCounter > maxUpdateTicks)
                        {
                            updateCounter = 0;
                            updateModeDisplay();
                        }
                    }
                }
                // The yield and sleep happen outside the monitor, so the pause never holds up
                // setBusy; an interrupt only cuts the sleep short.
                try
                {
                    Thread.yield();
                    Thread.sleep(100);
                }
                catch (InterruptedException ie)
                {
                }
            }
        }
    }

}
