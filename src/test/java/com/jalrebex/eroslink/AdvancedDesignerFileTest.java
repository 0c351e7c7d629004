package com.jalrebex.eroslink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** J21: the advanced designer's Save All, then Open, gives back its triggers and parameter sets. */
public class AdvancedDesignerFileTest {

    @Test
    public void saveAllThenOpen() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        File file = File.createTempFile("advanced", ".dat");
        file.deleteOnExit();
        Context saved = new Context();
        Trigger trigger = new Trigger();
        trigger.setName("T");
        trigger.setMultiAMin(12);
        trigger.setRaw(true);
        trigger.setRawData(new Byte[] {(byte) 0x85, (byte) 0x02});
        saved.getTriggerModel().addElement(trigger);
        ParameterSet set = new ParameterSet();
        set.setName("P");
        saved.getParameterSetModel().addElement(set);
        pressAndChoose(saved, "Save All", file);
        Context opened = new Context();
        pressAndChoose(opened, "Open", file);

        assertEquals(1, opened.getTriggerModel().size());
        Trigger t = (Trigger) opened.getTriggerModel().get(0);
        assertEquals("T", t.getName());
        assertEquals(12, t.getMultiAMin());
        assertArrayEquals(trigger.getRawData(), t.getRawData());
        assertEquals(1, opened.getParameterSetModel().size());
        assertEquals("P", ((ParameterSet) opened.getParameterSetModel().get(0)).getName());
    }

    /** Opens the designer over the context as the librarian does, presses the button, picks the file. */
    private static void pressAndChoose(Context context, String button, File file) throws Exception {
        context.setStimBox(new ET312(null, (byte) 0));
        AdvancedDesignerFrame frame = new AdvancedDesignerFrame();
        frame.setContext(context);
        try {
            JButton pressed = (JButton) find(frame,
                    c -> c instanceof JButton && button.equals(((JButton) c).getText()));
            SwingUtilities.invokeLater(pressed::doClick);
            JFileChooser chooser = null;
            for (int i = 0; i < 100 && chooser == null; i++) {
                Thread.sleep(100);
                for (Window w : Window.getWindows()) {
                    if (chooser == null && w.isShowing()) {
                        chooser = (JFileChooser) find(w, c -> c instanceof JFileChooser);
                    }
                }
            }
            assertNotNull("no file chooser shown", chooser);
            JFileChooser shown = chooser;
            SwingUtilities.invokeAndWait(() -> {
                shown.setSelectedFile(file);
                shown.approveSelection();
            });
            SwingUtilities.invokeAndWait(() -> { }); // the button's action has finished
        } finally {
            frame.dispose();
        }
    }

    private static Component find(Container parent, Predicate<Component> wanted) {
        for (Component child : parent.getComponents()) {
            Component found = wanted.test(child) ? child
                    : child instanceof Container ? find((Container) child, wanted) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
