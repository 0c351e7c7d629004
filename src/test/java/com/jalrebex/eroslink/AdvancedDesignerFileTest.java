/*
 * Drives the advanced designer's file and write buttons through real frames, so every test needs a
 * display. pressAndChoose is the shared path: it builds a frame over a Context, clicks the named
 * button on the event thread, picks the file in the chooser that opens and, when a message is
 * given, answers the dialog and checks its text as a prefix. The tests then inspect the Context's
 * trigger and parameter set models to see what Save All wrote and Open read back.
 */
package com.jalrebex.eroslink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** The advanced designer's Save All, then Open, gives back its triggers and parameter sets. */
public class AdvancedDesignerFileTest {

    @Test
    public void saveAllThenOpen() throws Exception {
        // Frames and the file chooser need a real display; Assume marks the test skipped on a
        // headless machine instead of failing it.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        File file = File.createTempFile("advanced", ".dat");
        file.deleteOnExit();
        Context saved = new Context();
        Trigger trigger = new Trigger();
        trigger.setName("T");
        trigger.setMultiAMin(12);
        trigger.setRaw(true);
        // Raw bytes, compared below with assertArrayEquals, which checks element by element with
        // equals, since the array read back is a different object.
        trigger.setRawData(new Byte[] {(byte) 0x85, (byte) 0x02});
        saved.getTriggerModel().addElement(trigger);
        ParameterSet set = new ParameterSet();
        set.setName("P");
        saved.getParameterSetModel().addElement(set);
        // A null message means no dialog is expected after a successful save.
        pressAndChoose(saved, "Save All", file, null);
        // A fresh Context, so anything in its models can only have come from the file.
        Context opened = new Context();
        pressAndChoose(opened, "Open", file, null);

        assertEquals(1, opened.getTriggerModel().size());
        Trigger t = (Trigger) opened.getTriggerModel().get(0);
        assertEquals("T", t.getName());
        assertEquals(12, t.getMultiAMin());
        assertArrayEquals(trigger.getRawData(), t.getRawData());
        assertEquals(1, opened.getParameterSetModel().size());
        assertEquals("P", ((ParameterSet) opened.getParameterSetModel().get(0)).getName());
    }

    /** A failed save or open says so, and a damaged file leaves nothing of itself in the lists. */
    @Test
    public void failedSaveAndOpenAreReported() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        File file = File.createTempFile("advanced", ".dat");
        file.deleteOnExit();
        Context saved = oneTrigger();
        // /dev/full can be opened but every write to it fails, so the save has to report an I/O
        // exception.
        pressAndChoose(saved, "Save All", new File("/dev/full"), "I/O Exception: An I/O error has occurred. ");
        pressAndChoose(saved, "Save All", file, null);
        // the file's checksum is cut off
        Files.write(file.toPath(), Arrays.copyOf(Files.readAllBytes(file.toPath()), (int) file.length() - 4));
        Context opened = new Context();
        pressAndChoose(opened, "Open", file, "Invalid file: An I/O error has occurred. ");
        // An empty trigger model shows the failed open added nothing before the error.
        assertEquals(0, opened.getTriggerModel().size());
    }

    @Test
    public void writeWithNoDeviceDoesNothing() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        Context context = oneTrigger();
        AdvancedDesignerFrame frame = new AdvancedDesignerFrame();
        frame.setContext(context);
        try {
            JComboBox triggers = (JComboBox) Screens.find(frame, c -> c instanceof JComboBox);
            triggers.setSelectedIndex(0);
            // invokeAndWait returns only after the click has been handled on the event thread, so
            // the test passes when Write with no stim box set neither throws nor opens a modal
            // dialog.
            SwingUtilities.invokeAndWait(Screens.button(frame, "Write")::doClick);
        } finally {
            frame.dispose();
        }
    }

    /** A context holding one plain trigger, T. */
    private static Context oneTrigger() {
        Context context = new Context();
        Trigger trigger = new Trigger();
        trigger.setName("T");
        context.getTriggerModel().addElement(trigger);
        return context;
    }

    /**
     * Opens the designer over the context as the librarian does, presses the button, picks the
     * file and answers the message box that should follow, if any.
     */
    private static void pressAndChoose(Context context, String button, File file, String message) throws Exception {
        context.setStimBox(new ET312(null, (byte) 0));
        AdvancedDesignerFrame frame = new AdvancedDesignerFrame();
        frame.setContext(context);
        try {
            // invokeLater, not invokeAndWait: the click opens a modal file chooser, which blocks
            // the event thread until Screens.choose answers it from this thread.
            SwingUtilities.invokeLater(Screens.button(frame, button)::doClick);
            Screens.choose(file);
            if (message != null) {
                // answer gives the text of the dialog it closed, or null when none appeared; that
                // text is the assertion message.
                String shown = Screens.answer(JOptionPane.OK_OPTION);
                assertTrue(shown, shown != null && shown.startsWith(message));
            }
            SwingUtilities.invokeAndWait(() -> { }); // the button's action has finished
        } finally {
            frame.dispose();
        }
    }
}
