/*
 * Writes a one-routine library to disk, plus a copy missing its last four bytes, then clicks Load
 * An Existing Routine on a NavPanel tied to a connected box. The damaged file must produce an I/O
 * error and leave the box's user mode count at zero; the intact one must raise it to one within
 * about 10 s.
 */
package com.jalrebex.eroslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** Load An Existing Routine stores the one routine of a library in the box. */
public class LoadRoutineTest {

    @Test
    public void routineIsStoredAndNothingOfADamagedFile() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        File dir = Files.createTempDirectory("load").toFile();
        File library = new File(dir, "one.elk");
        File damaged = new File(dir, "damaged.elk");
        byte[] bytes = oneRoutineLibrary();
        Files.write(library.toPath(), bytes);
        Files.write(damaged.toPath(), Arrays.copyOf(bytes, bytes.length - 4)); // the checksum is cut off
        try (BoxFixture fixture = BoxFixture.start()) {
            ET312 box = new ET312(null, (byte) 8);
            box.findPort();
            Context context = new Context();
            context.setStimBox(box);
            NavPanel panel = new NavPanel();
            panel.setContext(context);

            // The damaged file goes first, so a routine found in the box later can only come from
            // the intact file.
            press(panel, damaged);
            assertTrue(Screens.answer(JOptionPane.OK_OPTION).startsWith("I/O Exception: "));
            Thread.sleep(2000); // a routine would be stored by now
            // Zero after the wait shows the failed load stored nothing.
            assertEquals(0, box.getCurrentUserModeCount());
            press(panel, library);
            // Polls every 100 ms, up to 10 s, stopping as soon as a user mode appears.
            for (int i = 0; i < 100 && box.getCurrentUserModeCount() == 0; i++) {
                Thread.sleep(100);
            }

            assertEquals(1, box.getCurrentUserModeCount());
        } finally {
            library.delete();
            damaged.delete();
            dir.delete();
        }
    }

    private static void press(NavPanel panel, File file) throws Exception {
        // invokeLater, because the click opens a modal file chooser that the test thread answers
        // through Screens.choose.
        SwingUtilities.invokeLater(Screens.button(panel, "Load An Existing Routine")::doClick);
        Screens.choose(file);
    }

    /** A library of one routine: Channel A, also do a gate. */
    private static byte[] oneRoutineLibrary() throws Exception {
        Context saved = new Context();
        saved.setStimBox(new ET312(null, (byte) 0));
        Routine r = new Routine();
        r.setName("One");
        ChannelIngredient channel = new ChannelIngredient();
        channel.setChannel(ChannelIngredient.Channel.A);
        channel.setInstanceName("1");
        // The channel chains to the gate by its instance name g, and the gate's <Nothing Else>
        // ends the chain.
        channel.setAlsoDoIngredientName("g");
        GateIngredient gate = new GateIngredient();
        gate.setInstanceName("g");
        gate.setAlsoDoIngredientName("<Nothing Else>");
        r.getIngredientsModel().addElement(channel);
        r.getIngredientsModel().addElement(gate);
        saved.getRoutineModel().addElement(r);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(file);
        saved.save(out);
        // flush pushes the stream's buffered bytes into file before toByteArray reads them.
        out.flush();
        return file.toByteArray();
    }
}
