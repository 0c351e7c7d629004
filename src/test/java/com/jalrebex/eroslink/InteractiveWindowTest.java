/*
 * Drives the interactive window through Swing with a BoxFixture open. It checks the inverted
 * slider's text at its top value, and that ticking Rate MA on Channel A merges into the intmod
 * select the box already holds. It also checks that a failed Save as or Load reports an I/O error
 * while the poller keeps showing mode changes. GUI tests skip without a display, press buttons
 * with invokeLater so Screens can answer modal boxes from the test thread, and dispose the frame
 * in finally.
 */
package com.jalrebex.eroslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Predicate;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.Assume;
import org.junit.Test;

/** Live control, Save as and Load in the interactive window. */
public class InteractiveWindowTest {

    /** The frequency sliders run inverted from 8 to 255: the top end shows 0 %. */
    @Test
    public void invertedSliderShowsZeroAtTheTop() {
        InteractiveSliderPanel slider = new InteractiveSliderPanel(8, 255, 0, true);
        slider.setValue(255);
        // Screens.find returns the first JTextField depth-first, so another text field placed
        // ahead of this one would make the assertion read the wrong field.
        assertEquals("0", ((JTextField) Screens.find(slider, c -> c instanceof JTextField)).getText());
    }

    /** Ticking Level's Rate MA keeps the ramp timer that the box has (2), adding only the MA bits. */
    @Test
    public void checkboxKeepsTheBoxsTimerBits() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        try (BoxFixture fixture = BoxFixture.start()) {
            ET312 box = new ET312(null, (byte) 4);
            box.findPort();
            // Set before the frame opens, so the first poll reads 0x02 as the channel's value and
            // the click below merges into it.
            box.setCurrentIntmodSelect(Byte.valueOf((byte) 0x02), ET312.ChannelID.A);
            Context context = new Context();
            context.setStimBox(box);
            ET312InteractiveFrame frame = ET312InteractiveFrame.materialize(context, true);
            try {
                Thread.sleep(2000); // the frame's poller reads the box
                // The panel is picked by its border title, so each ET312InteractiveChannelPanel is
                // expected to carry a TitledBorder; the cast throws for any other border.
                ET312InteractiveChannelPanel channelA = (ET312InteractiveChannelPanel) Screens.find(frame,
                        c -> c instanceof ET312InteractiveChannelPanel
                                && "Channel A".equals(((TitledBorder) ((JComponent) c).getBorder()).getTitle()));
                // The check box is reached by reflection through its field name; renaming the
                // field makes this throw NoSuchFieldException.
                Field rateMA = ET312InteractiveChannelPanel.class.getDeclaredField("intmodRateMACheckBox");
                rateMA.setAccessible(true);
                SwingUtilities.invokeAndWait(((JCheckBox) rateMA.get(channelA))::doClick);

                // 0x42 is 0x02 with 0x40 added: the earlier 0x02 survives, and 0x40 is what the
                // click contributes.
                assertEquals(Byte.valueOf((byte) 0x42), box.getCurrentIntmodSelect(ET312.ChannelID.A));
            } finally {
                frame.dispose();
            }
        }
    }

    /** A failed Save as or Load is reported, and the window goes on showing the box's mode. */
    @Test
    public void failedSaveAndLoadAreReportedAndUpdatesGoOn() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        File dir = Files.createTempDirectory("interactive").toFile();
        File full = new File(dir, "full.eis");
        // The link makes full.eis an existing file, so Save as asks to overwrite, while writes
        // through it to /dev/full fail; this needs a system with /dev/full and symbolic links.
        Files.createSymbolicLink(full.toPath(), Paths.get("/dev/full"));
        File damaged = new File(dir, "damaged.eis");
        Files.write(damaged.toPath(), new byte[] {(byte) 0xAC, (byte) 0xED, 0x00, 0x05}); // a header alone
        try (BoxFixture fixture = BoxFixture.start()) {
            ET312 box = new ET312(null, (byte) 6);
            box.findPort();
            Context context = new Context();
            context.setStimBox(box);
            ET312InteractiveFrame frame = ET312InteractiveFrame.materialize(context, true);
            try {
                // The directory missing does not exist, so the write fails with no overwrite
                // question, the file being absent.
                press(frame, "Save as...", new File(dir, "missing/settings.eis"));
                assertTrue(Screens.answer(JOptionPane.OK_OPTION).startsWith("I/O Exception: "));
                press(frame, "Save as...", full);
                // Two boxes come in order: the overwrite question, answered yes, then the failure
                // report.
                assertTrue(Screens.answer(JOptionPane.YES_OPTION).startsWith("Overwrite file?: "));
                assertTrue(Screens.answer(JOptionPane.OK_OPTION).startsWith("I/O Exception: "));
                showsMode(frame, box, (byte) 0x7A);
                press(frame, "Load", damaged);
                assertTrue(Screens.answer(JOptionPane.OK_OPTION).startsWith("I/O Exception: "));
                showsMode(frame, box, (byte) 0x77);
            } finally {
                frame.dispose();
                // Files go before the directory, since deleting a directory that still holds
                // entries fails; deleting full removes only the link.
                full.delete();
                damaged.delete();
                dir.delete();
            }
        }
    }

    private static void press(ET312InteractiveFrame frame, String button, File file) throws Exception {
        // invokeLater, not invokeAndWait: the click opens a modal file chooser, which would block
        // this thread until closed, and Screens.choose answers it from here.
        SwingUtilities.invokeLater(Screens.button(frame, button)::doClick);
        Screens.choose(file);
    }

    /** Sets the box's mode and waits for the window's poller to show it. */
    private static void showsMode(ET312InteractiveFrame frame, ET312 box, byte mode) throws Exception {
        box.setCurrentMode(mode);
        String name = ET312.getModeName(mode);
        Predicate<Component> label = c -> c instanceof JLabel && name.equals(((JLabel) c).getText());
        // Polls every 100 ms, up to 100 times, about 10 s in all, and stops once the mode's label
        // appears.
        for (int i = 0; i < 100 && Screens.find(frame, label) == null; i++) {
            Thread.sleep(100);
        }
        assertTrue("the window does not show " + name, Screens.find(frame, label) != null);
    }
}
