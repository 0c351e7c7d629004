package com.jalrebex.eroslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A client agent ("Control remote:") drives the panel of a server agent ("Accept
 * Remote") over loopback, within the server's own Maximum.
 */
public class NetworkAgentTest {

    @Test
    public void clientDrivesServerWithinItsLimits() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the probe closes it again so the server can
        // bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        ET312ControlPanel serverPanel = new ET312ControlPanel();
        ET312ControlPanel clientPanel = new ET312ControlPanel();
        // Set before the agents start, so the client has a limit to mirror.
        serverPanel.setChanBMaxLevel(100);
        ET312NetworkAgent server = start(serverPanel, true, port);
        ET312NetworkAgent client = start(clientPanel, false, port);
        try {
            waitFor(() -> client.getStatus() == ET312NetworkAgent.Status.CONNECTED_AUTH
                    && server.getStatus() == ET312NetworkAgent.Status.CONNECTED_AUTH);
            // the client mirrors the server's Maximum
            waitFor(() -> clientPanel.getChanBMaxLevel() == 100);
            // The panel setters run on the event thread.
            SwingUtilities.invokeAndWait(() -> {
                clientPanel.setChanBMaxLevel(255); // the server refuses to have its limit raised
                clientPanel.setChanBLevel(150);    // so it refuses this level too
                clientPanel.setChanALevel(60);
            });
            // Channel A's level is set after the B changes; the B checks run once it has arrived.
            waitFor(() -> serverPanel.getChanALevel() == 60);
            assertEquals(100, serverPanel.getChanBMaxLevel());
            // 0 is the server's untouched level: the refused 150 never landed.
            assertEquals(0, serverPanel.getChanBLevel());
        } finally {
            // Both stop even when a wait fails, so no agent keeps the port.
            client.requestStop();
            server.requestStop();
        }
    }

    /** Go's listeners, ET312ControlFrame among them, hear the state that Go has now. */
    @Test
    public void goEventCarriesTheNewState() {
        ET312ControlPanel panel = new ET312ControlPanel();
        List<Object> heard = new ArrayList<>();
        panel.addGoListener(e -> heard.add(e.getNewValue()));
        panel.setGo(true);
        panel.setGo(false);
        assertEquals(Arrays.asList(true, false), heard);
    }

    /**
     * The agents write getModeValue() on each mode event: a change of mode reaches them once,
     * with the chosen mode, never with the 0x01 read while no radio is selected.
     */
    @Test
    public void modeChangeReportsOnlyTheChosenModes() {
        ET312ControlPanel panel = new ET312ControlPanel();
        List<Byte> heard = new ArrayList<>();
        // The listener reads getModeValue() rather than the event, as the agents do.
        panel.addModeListener(e -> heard.add(panel.getModeValue()));
        panel.setModeValue((byte) 0x79); // Combo
        panel.setModeValue((byte) 0x7B); // Rhythm
        // Two changes, two events, none carrying the 0x01 of no radio selected.
        assertEquals(Arrays.asList((byte) 0x79, (byte) 0x7B), heard);
    }

    /** Wires an agent to a panel as ET312ControlFrame's Go does. */
    private static ET312NetworkAgent start(ET312ControlPanel panel, boolean server, int port) {
        ET312NetworkAgent agent = new ET312NetworkAgent();
        agent.setEt312ControlPanel(panel);
        agent.setPort(port);
        agent.setHost("127.0.0.1");
        agent.setServer(server);
        agent.start();
        return agent;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 s.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Rechecks after the wait, so a timeout fails with an assertion.
        assertTrue(condition.getAsBoolean());
    }
}
