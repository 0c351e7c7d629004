package com.jalrebex.eroslink;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;

import org.junit.Assume;
import org.junit.Test;

/** Download Routine turns what both interactive channel panels show into a user routine. */
public class DownloadRoutineTest {

    @Test
    public void routineSetsEachChannelFromItsPanel() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        try (BoxFixture fixture = BoxFixture.start()) {
            ET312 box = new ET312(null, (byte) 3);
            box.findPort();
            Context context = new Context();
            context.setStimBox(box);
            box.setCurrentIntmodValue(Byte.valueOf((byte) 140), ET312.ChannelID.A);
            box.setCurrentIntmodValue(Byte.valueOf((byte) 200), ET312.ChannelID.B);
            ET312InteractiveFrame frame = ET312InteractiveFrame.materialize(context, true);
            try {
                Thread.sleep(3000); // the frame's poller shows the live settings
                frame.downloadRoutineButton_actionPerformed(null);
                // Polls for at most 50 × 100 ms = 5 s until the box reports a stored user mode.
                for (int i = 0; i < 50 && box.getCurrentUserModeCount() == 0; i++) {
                    Thread.sleep(100);
                }
                box.setCurrentMode(ET312.FIRST_USER_MODE); // the stored routine runs when selected

                // Distinct values per channel catch a routine that copies one panel into both
                // channels.
                assertEquals(Byte.valueOf((byte) 140), box.getCurrentIntmodValue(ET312.ChannelID.A));
                assertEquals(Byte.valueOf((byte) 200), box.getCurrentIntmodValue(ET312.ChannelID.B));
            } finally {
                frame.dispose();
            }
        }
    }
}
