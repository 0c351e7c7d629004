package com.jalrebex.eroslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The driver against the device stand-in, as NavFrame starts it. */
public class ET312Test {

    @Test
    public void connectsSetsUpAndDrivesTheBox() throws Exception {
        try (BoxFixture fixture = BoxFixture.start()) {
            ET312 box = new ET312(null, (byte) 42);
            box.setSignatureId((byte) 99);
            assertSame(ET312.CheckSignatureResult.NEW, box.checkSignature());
            assertTrue(box.isEstablished());
            assertEquals(0x0C, box.getBoxModel());
            assertEquals(6, box.getBoxMinorVersion());
            assertTrue(box.eraseUserModes());
            assertSame(ET312.CheckSignatureResult.KNOWN, box.checkSignature());
            assertEquals(0, box.getCurrentUserModeCount());
            assertFalse(box.isModeNumSelectable((byte) 0x88));

            box.setCurrentFreqMin(Byte.valueOf((byte) 200), ET312.ChannelID.B);
            box.setCurrentLevel((byte) 33, ET312.ChannelID.A);
            assertEquals(Byte.valueOf((byte) 200), box.getCurrentFreqMin(ET312.ChannelID.B));
            // The write to channel B must not show up on channel A.
            assertNotEquals(Byte.valueOf((byte) 200), box.getCurrentFreqMin(ET312.ChannelID.A));
            assertEquals(Byte.valueOf((byte) 33), box.getCurrentLevel(ET312.ChannelID.A));

            box.setCurrentMode((byte) 0x7A);
            assertEquals(0x7A, box.getCurrentModeNum());
            assertEquals("Intense", ET312.getModeName(box.getCurrentModeNum()));
        }
    }

    @Test
    public void lostLinkIsNoticedAndFindPortReconnects() throws Exception {
        try (BoxFixture fixture = BoxFixture.start()) {
            ET312 box = new ET312(null, (byte) 12);
            box.findPort();
            assertTrue(box.isEstablished());
            fixture.stopBox();
            assertEquals(0, box.getCurrentModeNum());
            assertFalse(box.isEstablished());
            box.findPort();
            // findPort on a silent line leaves the link down.
            assertFalse(box.isEstablished());
            fixture.startBox();
            box.findPort();
            assertTrue(box.isEstablished());
            assertEquals(0x76, box.getCurrentModeNum());
        }
    }
}
