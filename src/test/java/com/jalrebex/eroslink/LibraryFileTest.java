/*
 * Checks that a Context written with save and read back with load keeps its routine, preset,
 * trigger and parameter set. What is not asserted field by field is compared as Java serialization
 * bytes, including the triggers and sets the routine's ingredients generate. The second test cuts
 * the end off a saved library and drives the librarian frame's File menu through Screens. It
 * expects an I/O error on open, a disabled save item afterwards, and an error when Save as writes
 * through a link to /dev/full.
 */
package com.jalrebex.eroslink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * A library saved as .elk and opened again holds the same routines, presets, triggers and
 * parameter sets, and its routines generate the same device code.
 */
public class LibraryFileTest {

    @Test
    public void libraryRoundTrip() throws Exception {
        Context saved = new Context();
        saved.setStimBox(new ET312(null, (byte) 0));
        // a routine holding one module of every shelf, built as the designer's Add and Apply do
        DesignerPanel designer = new DesignerPanel();
        designer.setContext(saved);
        designer.setRoutineName("All");
        // Found by walking the component tree for a JComboBox whose first item is an
        // IngredientShelf.
        JComboBox shelves = findShelfCombo(designer);
        for (int i = 0; i < shelves.getItemCount(); i++) {
            designer.appendIngredient((IngredientShelf) shelves.getItemAt(i));
        }
        // Stores the routine under the name set above, which getRoutine("All") and the preset rely
        // on.
        designer.updateInContext();
        Preset preset = new Preset();
        preset.setName("Preset 1");
        preset.addRoutineName(saved.getRoutine("All"));
        saved.getPresetModel().addElement(preset);
        Trigger trigger = new Trigger();
        trigger.setName("T");
        trigger.setRaw(true);
        trigger.setRawData(new Byte[] {(byte) 0x85, (byte) 0x02});
        saved.getTriggerModel().addElement(trigger);
        ParameterSet set = new ParameterSet();
        set.setName("P");
        set.setInitialValue(40);
        saved.getParameterSetModel().addElement(set);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(file);
        saved.save(out);
        // ObjectOutputStream buffers its output, so without this flush toByteArray would miss the
        // last bytes.
        out.flush();
        Context loaded = new Context();
        loaded.load(new ObjectInputStream(new ByteArrayInputStream(file.toByteArray())));

        // Ten ingredients means the combo held ten shelves; adding or removing a shelf changes
        // this count.
        assertEquals(10, loaded.getRoutine("All").getIngredientsModel().size());
        assertEquals("All", ((Preset) loaded.getPresetModel().get(0)).getRoutineNamesModel().get(0));
        Trigger t = (Trigger) loaded.getTriggerModel().get(0);
        assertEquals("T", t.getName());
        assertArrayEquals(trigger.getRawData(), t.getRawData());
        assertEquals("P", ((ParameterSet) loaded.getParameterSetModel().get(0)).getName());
        // Comparing serialized bytes covers every serialized field of the parameter set, not only
        // the name checked above.
        assertArrayEquals(bytes(saved.getParameterSetModel().toArray()),
                bytes(loaded.getParameterSetModel().toArray()));
        // Equal bytes mean the loaded routine generates the same triggers and parameter sets as
        // the saved one.
        assertArrayEquals(lowLevel(saved.getRoutine("All")), lowLevel(loaded.getRoutine("All")));
    }

    /** The librarian's File menu: a damaged file does not become the save target; a failed save says so. */
    @Test
    public void failedOpenAndSaveAreReported() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        File dir = Files.createTempDirectory("library").toFile();
        File damaged = new File(dir, "damaged.elk");
        File full = new File(dir, "full.elk");
        Files.createSymbolicLink(full.toPath(), Paths.get("/dev/full"));
        Context saved = new Context();
        saved.setStimBox(new ET312(null, (byte) 0));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        saved.save(out);
        out.flush();
        // A real saved library less its last four bytes, so reading it runs out of data.
        Files.write(damaged.toPath(), Arrays.copyOf(bytes.toByteArray(), bytes.size() - 4));
        Context context = new Context();
        context.setStimBox(new ET312(null, (byte) 0));
        ErosLinkFrame frame = ErosLinkFrame.materialize(context, false);
        try {
            // These texts belong to menu items; Screens.find reaches them because it descends into
            // a JMenu through getMenuComponents.
            SwingUtilities.invokeLater(Screens.button(frame, "open")::doClick);
            Screens.choose(damaged);
            assertTrue(Screens.answer(JOptionPane.OK_OPTION).startsWith("I/O Exception: "));
            // Each empty invokeAndWait returns only after every event queued before it has run;
            // the second pass also covers events queued during the first.
            SwingUtilities.invokeAndWait(() -> { });
            SwingUtilities.invokeAndWait(() -> { }); // the save item's state is set later
            assertFalse(Screens.button(frame, "save").isEnabled());

            SwingUtilities.invokeLater(Screens.button(frame, "save as...")::doClick);
            Screens.choose(full);
            assertTrue(Screens.answer(JOptionPane.YES_OPTION).startsWith("Overwrite file?: "));
            assertTrue(Screens.answer(JOptionPane.OK_OPTION).startsWith("I/O Exception: "));
        } finally {
            frame.dispose();
            full.delete();
            damaged.delete();
            dir.delete();
        }
    }

    /**
     * Depth-first, returning the first match; an empty combo's getItemAt(0) is null and never
     * matches, and null comes back when no combo matches.
     */
    private static JComboBox findShelfCombo(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JComboBox && ((JComboBox) child).getItemAt(0) instanceof IngredientShelf) {
                return (JComboBox) child;
            }
            if (child instanceof Container) {
                JComboBox found = findShelfCombo((Container) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The routine's generated triggers and parameter sets, as Store In Box generates them. */
    private static byte[] lowLevel(Routine r) throws Exception {
        DefaultListModel triggers = new DefaultListModel();
        DefaultListModel sets = new DefaultListModel();
        for (int i = 0; i < r.getIngredientsModel().size(); i++) {
            ((Ingredient) r.getIngredientsModel().get(i)).genLowLevel(r.getName(), triggers, sets);
        }
        // Both arrays go into one Object[], so a single byte comparison covers triggers and sets
        // together; every element must be serializable.
        return bytes(new Object[] {triggers.toArray(), sets.toArray()});
    }

    private static byte[] bytes(Object o) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(b);
        out.writeObject(o);
        // close flushes the buffered bytes before toByteArray reads them.
        out.close();
        return b.toByteArray();
    }
}
