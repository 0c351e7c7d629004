package com.jalrebex.eroslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** J9: Download Routine turns what both interactive channel panels show into a user routine. */
public class DownloadRoutineTest {

    @Test
    public void routineSetsChannelBFromPanelB() throws Exception {
        try (BoxFixture fixture = BoxFixture.start()) {
            ET312 box = new ET312(null, (byte) 3);
            box.findPort();
            Context context = new Context();
            context.setStimBox(box);
            ET312InteractiveChannelPanel channelA = new ET312InteractiveChannelPanel(ET312.ChannelID.A);
            ET312InteractiveChannelPanel channelB = new ET312InteractiveChannelPanel(ET312.ChannelID.B);
            channelA.setContext(context);
            channelB.setContext(context);
            box.setCurrentIntmodValue(Byte.valueOf((byte) 200), ET312.ChannelID.B);
            channelA.updateFromBox(true);
            channelB.updateFromBox(true);
            SwingUtilities.invokeAndWait(() -> { }); // the sliders move on the EDT
            box.setCurrentIntmodValue(Byte.valueOf((byte) 150), ET312.ChannelID.B);

            // ET312InteractiveFrame.downloadRoutine(true): private in a JFrame, so its steps are made here
            StringBuffer buffer = new StringBuffer("0x86 0x01   0x85 0x01  ");
            channelA.appendRawData(buffer);
            buffer.append("   0x85 0x02   ");
            channelB.appendRawData(buffer);
            RawIngredient raw = new RawIngredient();
            raw.setInstanceName("1");
            raw.setRawBytesString(buffer.toString());
            DefaultListModel triggers = new DefaultListModel();
            DefaultListModel sets = new DefaultListModel();
            ET312.ModuleSet set = box.createModuleSet(true, triggers, sets);
            raw.genLowLevel("direct", triggers, sets);
            assertTrue(set.add("direct1", 1));
            assertTrue(set.resolve_and_generate());
            assertTrue(set.send());
            box.setCurrentMode(set.getLastTopModeWritten()); // the stored routine runs when selected

            assertEquals(Byte.valueOf((byte) 200), box.getCurrentIntmodValue(ET312.ChannelID.B));
            assertNotEquals(Byte.valueOf((byte) 200), box.getCurrentIntmodValue(ET312.ChannelID.A));
        }
    }
}
