package com.jalrebex.eroslink;

import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Finds components, and answers the file choosers and message boxes that the windows open. */
final class Screens {

    private Screens() {
    }

    static Component find(Container parent, Predicate<Component> wanted) {
        // A JMenu keeps its items in its popup, so getComponents() would not reach them.
        Component[] children = parent instanceof JMenu ? ((JMenu) parent).getMenuComponents() : parent.getComponents();
        for (Component child : children) {
            // A parent is tested before its children; the first match wins.
            Component found = wanted.test(child) ? child
                    : child instanceof Container ? find((Container) child, wanted) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Null if no button has exactly that text; a method reference on it then throws at once.
     */
    static AbstractButton button(Container parent, String text) {
        return (AbstractButton) find(parent,
                c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
    }

    /** Waits up to 10 s for a showing window that holds a component of that kind. */
    static <T extends Component> T waitFor(Class<T> kind) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                // Only showing windows count, so closed dialogs and disposed frames are passed
                // over.
                Component c = w.isShowing() ? find(w, kind::isInstance) : null;
                if (c != null) {
                    return kind.cast(c);
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Picks the file in the file chooser now opening. */
    static void choose(File file) throws Exception {
        JFileChooser chooser = waitFor(JFileChooser.class);
        assertNotNull("no file chooser shown", chooser);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** Answers the message box now opening; returns its title and message, or null if none opens. */
    static String answer(Object value) throws Exception {
        JOptionPane pane = waitFor(JOptionPane.class);
        if (pane == null) {
            return null;
        }
        Object m = pane.getMessage();
        String text = ((Dialog) SwingUtilities.getWindowAncestor(pane)).getTitle() + ": "
                + (m instanceof Object[] ? Arrays.toString((Object[]) m) : m);
        // Setting the value closes the dialog the pane was shown in.
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
        // Waits up to 5 s for it to close, so the next call does not find this pane again.
        for (int i = 0; i < 50 && pane.isShowing(); i++) {
            Thread.sleep(100);
        }
        return text;
    }
}
