/*
 * Label that shows a status message and resets its displayed text to "..." ten seconds after the
 * latest message, while still remembering the last text written.
 */
package com.jalrebex.eroslink;

import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class StatusLabel extends JLabel implements Status {

    private String statusText;
    private TimerTask clearTask = null;
    /**
     * Daemon timer, so a pending clear does not keep the JVM running.
     */
    private java.util.Timer timer = new java.util.Timer(true);
    private final long clearDelay = 10000;

    public synchronized void writeStatusBar(String text) {
        // Cancelling the previous clear task gives each new message the full delay, instead of
        // being cleared early by an older schedule.
        if (clearTask != null) {
            clearTask.cancel();
        }
        statusText = text;
        // Update the label on the event dispatch thread
        if (SwingUtilities.isEventDispatchThread()) {
            setText(text);
        } else {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    setText(text);
                }
            });
        }
        // Only the label text is reset. statusText keeps the last message, so getStatusBar still
        // returns it after the label shows "...".
        clearTask = new TimerTask() {

            public void run() {
                synchronized (StatusLabel.this) {
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            setText("...");
                        }
                    });
                }
            }
        };
        timer.schedule(clearTask, clearDelay);
    }

    public String getStatusBar() {
        return statusText;
    }
}
