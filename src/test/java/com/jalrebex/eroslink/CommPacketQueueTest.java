/*
 * Tests CommPacketQueue on a serial port from the javax.comm replacement, with socat joining two
 * pseudo-terminals so the test can read what the queue sends and write replies at the far end.
 * setUp starts socat, opens end b as plain file streams, points the port list at end a, and builds
 * the queue over the opened port with key 0x10. send hands a packet to the queue and blocks on a
 * latch until the listener gets an answer. One test replies from a helper thread; the other stays
 * silent so the queue retries.
 */
package com.jalrebex.eroslink;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * CommPacketQueue over the javax.comm replacement, on a socat pseudo-terminal pair: the queue
 * opens end a, the test answers at end b.
 */
public class CommPacketQueueTest {
    private File dir;
    private Process socat;
    private SerialPort port;
    private CommPacketQueue queue;
    private DataInputStream bIn;
    private FileOutputStream bOut;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("pty").toFile();
        File a = new File(dir, "a"), b = new File(dir, "b");
        try {
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
        } catch (IOException ex) {
            // Without socat, start throws IOException and assumeNoException skips the test instead
            // of failing it.
            Assume.assumeNoException(ex);
        }
        // socat creates the link files asynchronously; this waits at most 100 × 50 ms = 5 s for
        // both.
        for (int i = 0; i < 100 && !(a.exists() && b.exists()); i++)
            Thread.sleep(50);
        bIn = new DataInputStream(new FileInputStream(b));
        bOut = new FileOutputStream(b);
        // The port enumeration reads this property, so it must be set before getPortIdentifiers;
        // the assertion checks that the first entry is end a.
        System.setProperty("javax.comm.ports", a.getPath());
        CommPortIdentifier id = (CommPortIdentifier) CommPortIdentifier.getPortIdentifiers().nextElement();
        assertEquals(a.getPath(), id.getName());
        port = (SerialPort) id.open("test", 2000);
        // 19200 baud, 8 data bits, 1 stop bit, no parity.
        port.setSerialPortParams(19200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        ET312.Bvalue key = new ET312.Bvalue();
        key.set((byte) 0x10);
        queue = new CommPacketQueue(port, key);
    }

    @After
    public void tearDown() throws Exception {
        if (queue != null)
            queue.requestStop();
        if (port != null)
            port.close();
        if (bIn != null) {
            bIn.close();
            bOut.close();
        }
        if (socat != null) {
            socat.destroy();
            socat.waitFor();
        }
        // Removes socat's link files and then the temporary directory, which must be empty to be
        // deleted.
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();
    }

    /** Sends a packet and waits for the listener's answer. */
    private byte[] send(byte... packet) throws InterruptedException {
        // A one-element array lets the anonymous listener hand the reply back, since the locals it
        // captures must be effectively final.
        final byte[][] reply = new byte[1][];
        final CountDownLatch done = new CountDownLatch(1);
        queue.sendPacket(packet, new CommResponseListener() {
            public void response(byte[] response) {
                reply[0] = response;
                done.countDown();
            }
        });
        // Fails if the listener is not called within 10 s; a null response still counts the latch
        // down.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return reply[0];
    }

    @Test(timeout = 20000)
    public void packetGoesOutKeyedAndReplyComesBackOnDataEvent() throws Exception {
        final byte[] got = new byte[3];
        // Reads exactly the three bytes the queue sends, then answers, so the reply only exists
        // after the packet has gone out.
        new Thread() {
            public void run() {
                try {
                    bIn.readFully(got);
                    bOut.write(new byte[] {0x22, 0x05, 0x27});
                } catch (IOException ex) {
                }
            }
        }.start();
        queue.setTimeout(3000);
        long start = System.currentTimeMillis();
        byte[] reply = send((byte) 0x01, (byte) 0x02);
        // Only the data-available event wakes the queue before its timeout.
        assertTrue("no data event", System.currentTimeMillis() - start < 2000);
        // The two-byte packet leaves as three bytes under key 0x10.
        assertArrayEquals(new byte[] {0x11, 0x12, 0x13}, got);
        assertArrayEquals(new byte[] {0x22, 0x05, 0x27}, reply);
    }

    @Test(timeout = 20000)
    public void missingReplyGivesNullAfterThreeAttempts() throws Exception {
        // With no answer the listener receives null, and end b then holds nine bytes: the same
        // three-byte keyed packet sent three times.
        assertNull(send((byte) 0x01, (byte) 0x02));
        byte[] sent = new byte[9];
        bIn.readFully(sent);
        assertArrayEquals(new byte[] {0x11, 0x12, 0x13, 0x11, 0x12, 0x13, 0x11, 0x12, 0x13}, sent);
    }
}
