/*
 * Links two ET312ControlPanel instances over a TCP socket with a line-based text protocol, on a
 * daemon thread that start() launches. connectionLoop either listens (server) or connects
 * (client). handleStream then reads bytes into lines and hands each one to
 * ErosLinkHelper.swingInvoker, which runs handleLine to parse the command, check permissions and
 * limits, update the panel and answer "ok :" or "error, command ignored :". In the other
 * direction, panel listeners added in attachListeners turn local changes into outgoing commands,
 * and the updatingFromAgent flag keeps changes made for the peer from being echoed back. The
 * client sends its password first; the server accepts other commands only after a matching "auth"
 * line, then pushes its full state.
 */
package com.jalrebex.eroslink;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;

import javax.swing.JOptionPane;

public class ET312NetworkAgent {
	/**
	 * Fixed set of connection states. The constructor is private, so only these five instances
	 * exist, and they are compared by identity, as setStatus does.
	 */
	public static final class Status {
		private Status(short arg) {
			value = arg;
		}

		private short value;
		public static final transient Status NOT_CONNECTED = new Status(
				(short) 1);
		public static final transient Status LISTENING = new Status((short) 2);
		public static final transient Status CONNECTING = new Status((short) 3);
		public static final transient Status CONNECTED_NOT_AUTH = new Status(
				(short) 4);
		public static final transient Status CONNECTED_AUTH = new Status(
				(short) 5);
	}

	private boolean stopRequested = false;
	private Status status = Status.NOT_CONNECTED;

	/**
	 * Only sets a flag. The read loop and connection loop see it at their next check, and the 5000
	 * ms socket timeouts bound that wait while blocked in accept or read.
	 */
	public synchronized void requestStop() {
		if (!isStopRequested()) {
			stopRequested = true;
		}
	}

	public synchronized boolean isStopRequested() {
		return stopRequested;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * Fires a "status" event only when the instance actually changes. Listeners run on the calling
	 * thread: the agent thread for connectionLoop and handleStream, and the invoker's thread for
	 * handleAuthCommand.
	 */
	private void setStatus(Status newStatus) {
		Status oldStatus = status;
		status = newStatus;
		if (oldStatus != status) {
			propertySupport.firePropertyChange("status", oldStatus, status);
		}
	}

	/**
	 * One thread per agent, and Thread.start may be called only once, so an agent cannot run again
	 * after its loop ends.
	 */
	private Thread agentThread = new Thread(new Runnable() {
		public void run() {
			connectionLoop();
		}
	}, "ET312 Network Agent");

	public boolean isRunning() {
		return agentThread.isAlive();
	}

	public void start() {
		// Daemon, so an open connection doesn't keep the JVM alive; setDaemon must come before
		// start, since it throws on a started thread.
		agentThread.setDaemon(true);
		agentThread.start();
	}

	/**
	 * Chooses the role for connectionLoop: true listens on port, false connects to host:port. It
	 * is read again on every reconnect and inside the handlers, so set it before start().
	 */
	private boolean server = false;

	public boolean isServer() {
		return server;
	}

	public void setServer(boolean arg) {
		server = arg;
	}

	private boolean isServerSide() {
		return isServer();
	}

	/**
	 * Current peer socket. It is replaced for each accepted or opened connection and closed when a
	 * break ends a session or when connectionLoop returns.
	 */
	private Socket connection = null;

	private int port = 52323;

	public int getPort() {
		return port;
	}

	public void setPort(int arg) {
		port = arg;
	}

	private String host = "localhost";

	public String getHost() {
		return host;
	}

	public void setHost(String arg) {
		host = arg;
	}

	/**
	 * Becomes true once, when connectionLoop finishes, and fires "stopped" so owners learn the
	 * agent has ended.
	 */
	private boolean stopped = false;

	public boolean isStopped() {
		return stopped;
	}

	private void setStopped(boolean arg) {
		boolean oldStopped = stopped;
		stopped = arg;
		if (oldStopped != stopped) {
			propertySupport.firePropertyChange("stopped", oldStopped, stopped);
		}
	}

	/**
	 * Set by handleLine when authentication fails or unrecognized data arrives before auth. It
	 * ends the current read loop and makes connectionLoop drop the socket and wait for a new peer,
	 * rather than stop.
	 */
	private boolean breakRequested = false;

	private boolean isBreakRequested() {
		return breakRequested;
	}

	private void setBreakRequested(boolean arg) {
		breakRequested = arg;
	}

	private PropertyChangeSupport propertySupport = new PropertyChangeSupport(
			this);

	public void addStoppedListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener("stopped", listener);
	}

	public void removeStoppedListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener("stopped", listener);
	}

	public void addStatusListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener("status", listener);
	}

	public void removeStatusListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener("status", listener);
	}

	/**
	 * Each pass opens one connection, runs a session in handleStream, then either starts over
	 * (break requested) or leaves the loop, so EOF, a read error or a stop request all end the
	 * agent. Connection failures, including accept timing out after 5000 ms, close whatever was
	 * opened and retry, which is how a stop request is noticed while idle.
	 */
	private void connectionLoop() {
		if (isServer()) {
			setStatus(Status.LISTENING);
		} else {
			setStatus(Status.CONNECTING);
		}
		while (!isStopRequested()) {
			ServerSocket serverSocket = null;
			try {
				if (isServer()) {
					// A new ServerSocket each pass, closed right after accept, so only one peer is
					// served at a time.
					serverSocket = new ServerSocket(getPort());
					serverSocket.setSoTimeout(5000);
					connection = serverSocket.accept();
					try {
						serverSocket.close();
					} catch (IOException exc) {
					}
					serverSocket = null;
					// The read timeout makes read in handleStream throw periodically, so it can
					// recheck the stop and break flags.
					connection.setSoTimeout(5000);
					connection.setKeepAlive(true);
				} else {
					connection = new Socket(getHost(), getPort());
					connection.setSoTimeout(5000);
					connection.setKeepAlive(true);
				}
			} catch (IOException exc) {
				if (serverSocket != null) {
					try {
						serverSocket.close();
					} catch (IOException exc2) {
					}
					serverSocket = null;
				}
				if (connection != null) {
					try {
						connection.close();
					} catch (IOException exc2) {
					}
					connection = null;
				}
				continue;
			}

			// A stop may have been requested while accept or connect was blocked; the new socket
			// is then closed at the end of this method.
			if (isStopRequested()) {
				break;
			}

			// Every session starts unauthenticated, with the controls the peer owns locked out;
			// enableControls restores them after the session whatever its outcome.
			setAuthenticated(false);
			disableControlsForMode();
			setStatus(Status.CONNECTED_NOT_AUTH);

			try {
				handleStream();
			} catch (IOException exc) {
			}
			enableControls();

			if (isBreakRequested()) {
				setBreakRequested(false);
				if (connection != null) {
					try {
						connection.close();
					} catch (IOException exc2) {
					}
				}
				// Only the break case loops; this side goes back to listening or connecting for a
				// fresh peer.
				setStatus(isServer() ? Status.LISTENING : Status.CONNECTING);
			} else {
				break;
			}
		}
		setStatus(Status.NOT_CONNECTED);
		setStopped(true);
		detachListeners();
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException ex) {
			}
			connection = null;
		}
	}

	/**
	 * On the server, the live settings (levels, MA, mode, power) are disabled locally because the
	 * peer drives them, while the limits stay local. The client disables the limit controls
	 * instead, which the server sets. The handlers' permission checks read these same enabled
	 * flags.
	 */
	private void disableControlsForMode() {
		if (isServer()) {
			controlPanel().setChanALevelEnabled(false);
			controlPanel().setChanBLevelEnabled(false);
			controlPanel().setMaValueEnabled(false);
			controlPanel().setModesEnabled(false);
			controlPanel().setPowerEnabled(false);
		} else {
			controlPanel().setChanAMaxLevelEnabled(false);
			controlPanel().setChanBMaxLevelEnabled(false);
			controlPanel().setModeBlockEnabled(false);
			controlPanel().setMaxPowerEnabled(false);
		}
	}

	private void enableControls() {
		controlPanel().setChanALevelEnabled(true);
		controlPanel().setChanBLevelEnabled(true);
		controlPanel().setMaValueEnabled(true);
		controlPanel().setChanAMaxLevelEnabled(true);
		controlPanel().setChanBMaxLevelEnabled(true);
		controlPanel().setModesEnabled(true);
		controlPanel().setModeBlockEnabled(true);
		controlPanel().setPowerEnabled(true);
		controlPanel().setMaxPowerEnabled(true);
	}

	/**
	 * Pushes the panel's full state to the peer after a successful auth. Lockouts go as "ulockall"
	 * followed by one "lmode" per locked mode.
	 */
	private void sendAllState() {
		sendCurrentPower(controlPanel().getCurrentPower());
		sendMaxPower(controlPanel().getMaxPower());
		sendLevel((byte) controlPanel().getChanALevel(), ET312.ChannelID.A);
		sendLevel((byte) controlPanel().getChanBLevel(), ET312.ChannelID.B);
		sendMaxLevel((byte) controlPanel().getChanAMaxLevel(), ET312.ChannelID.A);
		sendMaxLevel((byte) controlPanel().getChanBMaxLevel(), ET312.ChannelID.B);
		sendMa((byte) controlPanel().getMaValue());
		sendLockouts();
		sendUserModeCount((byte) controlPanel().getNumUserModes());
		sendMode(controlPanel().getModeValue());
		sendSplitMode(controlPanel().getChanASplitModeNum(), ET312.ChannelID.A);
		sendSplitMode(controlPanel().getChanBSplitModeNum(), ET312.ChannelID.B);
	}

	/**
	 * Reads one byte at a time into a 255-byte line buffer, ends a line on CR or LF and dispatches
	 * it; a longer line keeps only its first 255 bytes. Returns on EOF, a stop or a break. The
	 * listeners attached here keep writing to output until detachListeners.
	 */
	private void handleStream() throws IOException {
		InputStream inputStream = connection.getInputStream();
		// output is shared by every send method and listener, so it must be set before
		// attachListeners and sendAuth.
		output = connection.getOutputStream();
		attachListeners();
		// The server restricts the peer and waits for its auth line. The client sends its password
		// at once and marks itself authenticated without waiting; a rejection arrives later as an
		// error line that handleLine turns into a stop.
		if (isServer()) {
			setRemoteRestricted(true);
		} else {
			sendAuth(controlPanel().getPassword());
			setAuthenticated(true);
			setStatus(Status.CONNECTED_AUTH);
			setRemoteRestricted(false);
		}
		controlPanel().setHost(connection.getInetAddress().getHostAddress());
		byte[] buffer = new byte[255];
		int index = 0;
		int b;
		while (!isStopRequested() && !isBreakRequested()) {
			try {
				// A read timeout throws SocketTimeoutException, an InterruptedIOException, which
				// just loops back to the flag checks.
				b = inputStream.read();
			} catch (InterruptedIOException exc) {
				continue;
			}
			if (b == -1) {
				break;
			} else if (b == '\r' || b == '\n') {
				// The LF of a CR LF pair, and blank lines, arrive with an empty buffer and are
				// skipped, so "ok :x\r\n" yields one line.
				if (index == 0) {
					continue;
				}
			} else {
				// Bytes past a full buffer are dropped until the line ends.
				if (index == buffer.length) {
					continue;
				}
				// Once the buffer holds "auth " in any case, later bytes are stored as they come,
				// so spaces in the password survive. Before that point, and for all other
				// commands, spacing is normalised.
				if (index >= 5
						&& (buffer[0] == 'a' || buffer[0] == 'A')
						&& (buffer[1] == 'u' || buffer[1] == 'U')
						&& (buffer[2] == 't' || buffer[2] == 'T')
						&& (buffer[3] == 'h' || buffer[3] == 'H')
						&& buffer[4] == ' ') {
					// keep the password after "auth " unchanged
				} else {
					// treat control character 0x14 as a space
					if (b == '\u0014') {
						b = ' ';
					}
					// drop leading and repeated spaces
					if (b == ' ' && (index == 0 || buffer[index - 1] == ' ')) {
						continue;
					}
				}

				buffer[index++] = (byte) b;
				continue;
			}

			// Decoded with the platform charset. index is reset after the handoff, so the buffer
			// is reused for the next line.
			final String command = new String(buffer, 0, index);
			// handleLine runs through ErosLinkHelper.swingInvoker, not on this thread, so panel
			// changes happen there; a break it requests is seen here on a later pass of this loop.
			ErosLinkHelper.swingInvoker(new Runnable() {
				public void run() {
					handleLine(command);
				}
			});

			index = 0;
		}
	}

	/**
	 * True on the server, where a remote change is allowed only if the matching local control is
	 * disabled. False on the client, which accepts every change the server sends.
	 */
	private boolean remoteRestricted = true;

	private boolean isRemoteRestricted() {
		return remoteRestricted;
	}

	private void setRemoteRestricted(boolean arg) {
		remoteRestricted = arg;
	}

	/**
	 * arg is "<channel> <value>", such as "a 200" or "b -56". The value is decoded as a signed
	 * byte and mapped back to 0..255, so "-56" becomes 200, while "200" itself throws
	 * NumberFormatException and handleLine reports it as not recognized. An empty arg throws
	 * IndexOutOfBoundsException, handled the same way.
	 */
	private void handleLevelCommand(String arg, String command)
			throws NumberFormatException {
		ET312.ChannelID channel;
		if (arg.charAt(0) == 'a' || arg.charAt(0) == 'A') {
			channel = ET312.ChannelID.A;
		} else if (arg.charAt(0) == 'b' || arg.charAt(0) == 'B') {
			channel = ET312.ChannelID.B;
		} else {
			sendError("Invalid channel :" + command);
			return;
		}
		byte byteVal = Byte.decode(arg.substring(2)).byteValue();
		int cmdval = (byteVal < 0) ? (256 + byteVal) : byteVal;
		if (channel == ET312.ChannelID.A) {
			// Denied when restricted and the local control is enabled, meaning this side still
			// owns it.
			if (isRemoteRestricted() && controlPanel().isChanALevelEnabled()) {
				sendError("Permission denied :" + command);
				return;
			}
			// The server enforces its own maximum: with max 100, "lv a 120" is refused and the
			// level is left alone.
			if (isServerSide() && controlPanel().getChanAMaxLevel() < cmdval) {
				sendError("Exceeds limit :" + command);
				return;
			}
			// Set around the panel setter so the level listener returns early instead of sending
			// the value back to the peer.
			updatingFromAgent = true;
			controlPanel().setChanALevel(cmdval);
			updatingFromAgent = false;
		} else if (channel == ET312.ChannelID.B) {
			if (isRemoteRestricted() && controlPanel().isChanBLevelEnabled()) {
				sendError("Permission denied :" + command);
				return;
			}
			if (isServerSide() && controlPanel().getChanBMaxLevel() < cmdval) {
				sendError("Exceeds limit :" + command);
				return;
			}
			updatingFromAgent = true;
			controlPanel().setChanBLevel(cmdval);
			updatingFromAgent = false;
		} else {
			throw new RuntimeException("Unrecognized channnel ID");
		}
		sendOk(command);
	}
	
	/**
	 * Same "<channel> <value>" form as the level command, but with no permission or limit checks;
	 * the signed byte is passed to the panel as is.
	 */
	private void handleSplitModeCommand(String arg, String command)
	throws NumberFormatException {
ET312.ChannelID channel;
if (arg.charAt(0) == 'a' || arg.charAt(0) == 'A') {
channel = ET312.ChannelID.A;
} else if (arg.charAt(0) == 'b' || arg.charAt(0) == 'B') {
channel = ET312.ChannelID.B;
} else {
sendError("Invalid channel :" + command);
return;
}
byte byteVal = Byte.decode(arg.substring(2)).byteValue();
int cmdval = (byteVal < 0) ? (256 + byteVal) : byteVal;
if (channel == ET312.ChannelID.A) {
controlPanel().setChanASplitModeNum(byteVal);
} else if (channel == ET312.ChannelID.B) {
controlPanel().setChanBSplitModeNum(byteVal);
} else {
throw new RuntimeException("Unrecognized channnel ID");
}
sendOk(command);
}

	/**
	 * Changes a channel's limit. On the server the limit controls stay enabled, so a restricted
	 * peer is refused while they are, while the client applies what the server sends.
	 */
	private void handleMaxLevelCommand(String arg, String command)
			throws NumberFormatException {
		ET312.ChannelID channel;
		if (arg.charAt(0) == 'a' || arg.charAt(0) == 'A') {
			channel = ET312.ChannelID.A;
		} else if (arg.charAt(0) == 'b' || arg.charAt(0) == 'B') {
			channel = ET312.ChannelID.B;
		} else {
			sendError("Invalid channel :" + command);
			return;
		}
		byte byteVal = Byte.decode(arg.substring(2)).byteValue();
		if (channel == ET312.ChannelID.A) {
			if (isRemoteRestricted() && controlPanel().isChanAMaxLevelEnabled()) {
				sendError("Permission denied :" + command);
				return;
			}
			updatingFromAgent = true;
			controlPanel().setChanAMaxLevel((byteVal < 0) ? (256 + byteVal) : byteVal);
			updatingFromAgent = false;
		} else if (channel == ET312.ChannelID.B) {
			if (isRemoteRestricted() && controlPanel().isChanBMaxLevelEnabled()) {
				sendError("Permission denied :" + command);
				return;
			}
			updatingFromAgent = true;
			controlPanel().setChanBMaxLevel((byteVal < 0) ? (256 + byteVal) : byteVal);
			updatingFromAgent = false;
		} else {
			throw new RuntimeException("Unrecognized channnel ID");
		}
		sendOk(command);
	}

	private void handleMaCommand(String arg, String command)
			throws NumberFormatException {
		byte byteVal = Byte.decode(arg).byteValue();
		if (isRemoteRestricted() && controlPanel().isMaValueEnabled()) {
			sendError("Permission denied :" + command);
			// On denial the server also resends its own MA value, so the peer's display returns to
			// the server's setting.
			if (isServer()) {
				sendMa((byte) controlPanel().getMaValue());
			}
			return;
		}
		updatingFromAgent = true;
		controlPanel().setMaValue((byteVal < 0) ? (256 + byteVal) : byteVal);
		updatingFromAgent = false;
		sendOk(command);
	}

	/**
	 * Checks run in order: permission, then (on the server) the lockout list, then whether the
	 * panel took the value. After each server-side refusal the current mode is resent to resync
	 * the peer.
	 */
	private void handleModeCommand(String arg, String command)
			throws NumberFormatException {
		byte byteVal = Byte.decode(arg).byteValue();
		if (isRemoteRestricted() && controlPanel().isModeEnabled()) {
			sendError("Permission denied :" + command);
			if (isServer()) {
				sendMode(controlPanel().getModeValue());
			}
			return;
		}
		if (isServerSide() && controlPanel().isLockMode(byteVal)) {
			sendError("Mode blocked :" + command);
			if (isServer()) {
				sendMode(controlPanel().getModeValue());
			}
			return;
		}
		updatingFromAgent = true;
		controlPanel().setModeValue(byteVal);
		updatingFromAgent = false;
		// The panel may reject an unknown mode and keep its old one; reading it back is how that
		// rejection is detected.
		if (controlPanel().getModeValue() != byteVal) {
			sendError("Mode not recognized :" + command);
			if (isServer()) {
				sendMode(controlPanel().getModeValue());
			}
			return;
		}
		sendOk(command);
	}

	/**
	 * Uses the mode control's enabled flag for permission, and reads the count back to detect a
	 * value the panel refused.
	 */
	private void handleUserModeCountCommand(String arg, String command)
			throws NumberFormatException {
		byte byteVal = Byte.decode(arg).byteValue();
		if (isRemoteRestricted() && controlPanel().isModeEnabled()) {
			sendError("Permission denied :" + command);
			return;
		}
		updatingFromAgent = true;
		controlPanel().setNumUserModes(byteVal);
		updatingFromAgent = false;
		if (controlPanel().getNumUserModes() != byteVal) {
			sendError("Count not valid :" + command);
			return;
		}
		sendOk(command);
	}

	/**
	 * Shared by lmode (lock true) and umode (lock false); the panel's lockMode result reports
	 * whether the mode exists.
	 */
	private void handleLockModeCommand(String arg, String command,
			boolean lock) throws NumberFormatException {
		byte mode = Byte.decode(arg).byteValue();
		if (isRemoteRestricted() && controlPanel().isModeBlockEnabled()) {
			sendError("Permission denied :" + command);
			return;
		}
		updatingFromAgent = true;
		boolean okVal = controlPanel().lockMode(mode, lock);
		updatingFromAgent = false;
		if (!okVal) {
			sendError("Mode not recognized :" + command);
			return;
		}
		sendOk(command);
	}

	/**
	 * Clears every lockout. sendLockouts sends this before re-listing locked modes, so the peer
	 * ends up with the same set.
	 */
	private void handleUnlockAllCommand(String command) {
		if (isRemoteRestricted() && controlPanel().isModeBlockEnabled()) {
			sendError("Permission denied :" + command);
			return;
		}
		updatingFromAgent = true;
		controlPanel().lockAllModes(false);
		updatingFromAgent = false;
		sendOk(command);
	}

	private void handleLockModeLine(String arg, String command)
			throws NumberFormatException {
		handleLockModeCommand(arg, command, true);
	}

	private void handleUnlockModeLine(String arg, String command)
			throws NumberFormatException {
		handleLockModeCommand(arg, command, false);
	}

	/**
	 * Parses low, normal, high or unknown in any case. On the server the maximum caps the request:
	 * with max LOW only LOW passes, with max NORMAL LOW or NORMAL pass, and with max HIGH or
	 * UNKNOWN every level passes.
	 */
	private void handlePowerCommand(String arg, String command) {
		if (isRemoteRestricted() && controlPanel().isPowerEnabled()) {
			sendError("Permission denied :" + command);
			return;
		}

		ET312.PowerLevel level;
		if (arg.trim().compareToIgnoreCase("low") == 0) {
			level = ET312.PowerLevel.LOW;
		} else if (arg.trim().compareToIgnoreCase("normal") == 0) {
			level = ET312.PowerLevel.NORMAL;
		} else if (arg.trim().compareToIgnoreCase("high") == 0) {
			level = ET312.PowerLevel.HIGH;
		} else if (arg.trim().compareToIgnoreCase("unknown") == 0) {
			level = ET312.PowerLevel.UNKNOWN;
		} else {
			sendError("Unrecognized power level :" + command);
			return;
		}

		ET312.PowerLevel maxPower = controlPanel().getMaxPower();
		if (isServerSide() && maxPower == ET312.PowerLevel.LOW && level != ET312.PowerLevel.LOW) {
			sendError("Level blocked :" + command);
			return;
		} else if (isServerSide() && maxPower == ET312.PowerLevel.NORMAL && level != ET312.PowerLevel.LOW && level != ET312.PowerLevel.NORMAL) {
			sendError("Level blocked :" + command);
			return;
		}

		updatingFromAgent = true;
		controlPanel().setCurrentPower(level);
		updatingFromAgent = false;

		// Reading back catches a level the panel refused to apply.
		if (controlPanel().getCurrentPower() != level) {
			sendError("Power level not recognized :" + command);
			return;
		}
		sendOk(command);
	}

	private void handleMaxPowerCommand(String arg, String command) {
		if (isRemoteRestricted() && controlPanel().isMaxPowerEnabled()) {
			sendError("Permission denied :" + command);
			return;
		}

		ET312.PowerLevel level;
		if (arg.trim().compareToIgnoreCase("low") == 0) {
			level = ET312.PowerLevel.LOW;
		} else if (arg.trim().compareToIgnoreCase("normal") == 0) {
			level = ET312.PowerLevel.NORMAL;
		} else if (arg.trim().compareToIgnoreCase("high") == 0) {
			level = ET312.PowerLevel.HIGH;
		} else if (arg.trim().compareToIgnoreCase("unknown") == 0) {
			level = ET312.PowerLevel.UNKNOWN;
		} else {
			sendError("Unrecognized power level :" + command);
			return;
		}

		updatingFromAgent = true;
		controlPanel().setMaxPower(level);
		// Runs inside the updatingFromAgent window, so any listener this call triggers returns
		// early instead of echoing to the peer.
		controlPanel().disablePowerAccordingToMax();
		updatingFromAgent = false;
		if (controlPanel().getMaxPower() != level) {
			sendError("Power level not recognized :" + command);
			return;
		}
		sendOk(command);
	}

	/**
	 * arg is everything after "auth ", compared byte for byte with the local password through
	 * MessageDigest.isEqual. On mismatch the dialog and two-second sleep come before the error is
	 * sent; then a break makes connectionLoop drop this peer and wait for another.
	 */
	private void handleAuthCommand(String arg, String command) {
		String pass = controlPanel().getPassword();
		if (!MessageDigest.isEqual(arg.getBytes(), pass.getBytes())) {
			JOptionPane.showMessageDialog(null,
					"Password didn't match, breaking connection");
			try {
				Thread.sleep(2000);
			} catch (InterruptedException exc) {
			}
			// The client recognises this reply by its "not authenticated :auth " text and stops
			// its agent.
			sendError("Not authenticated :" + command);
			setBreakRequested(true);
		} else {
			// Order matters: the flag is set before sendAllState, so later commands from the peer
			// are accepted, and the full state follows the ok reply.
			setAuthenticated(true);
			sendOk(command);
			sendAllState();
			setStatus(Status.CONNECTED_AUTH);
		}
	}

	private boolean authenticated = false;

	private final void setAuthenticated(boolean arg) {
		authenticated = arg;
	}

	public final boolean isAuthenticated() {
		return authenticated;
	}

	/**
	 * Prefix order matters. Replies ("ok", "error") are consumed first, auth is handled before the
	 * authenticated check, and all other commands need authentication. Matching is
	 * case-insensitive, and the original text is passed on for the reply.
	 */
	private void handleLine(String command) {
		try {
			// regionMatches needs two characters, so any line starting with "ok" in any case
			// counts as a reply.
			if (command.regionMatches(true, 0, "ok", 0, 2)) {
				return;
			} else if (command
					.toLowerCase()
					.startsWith(
							"error, command ignored :not authenticated :auth ")) {
				requestStop();
				JOptionPane.showMessageDialog(null,
						"Password doesn't match");
				return;
			} else if (command.toLowerCase().startsWith("error")) {
				// Other error replies are dropped without an answer, so an error never triggers
				// another error from this side.
				return;
			} else if (command.toLowerCase().startsWith("auth ")) {
				handleAuthCommand(command.substring(5), command);
				return;
			} else if (!isAuthenticated()) {
				sendError("Not authenticated");
				return;
			} else if (command.toLowerCase().startsWith("ma ")) {
				handleMaCommand(command.substring(3), command);
				return;
			} else if (command.toLowerCase().startsWith("lv ")) {
				handleLevelCommand(command.substring(3), command);
				return;
			} else if (command.toLowerCase().startsWith("lvmax ")) {
				handleMaxLevelCommand(command.substring(6), command);
				return;
			} else if (command.toLowerCase().startsWith("mode ")) {
				handleModeCommand(command.substring(5), command);
				return;
			} else if (command.toLowerCase().startsWith("lmode ")) {
				handleLockModeLine(command.substring(6), command);
				return;
			} else if (command.toLowerCase().startsWith("umode ")) {
				handleUnlockModeLine(command.substring(6), command);
				return;
			} else if (command.toLowerCase().startsWith("ulockall")) {
				handleUnlockAllCommand(command);
				return;
			} else if (command.toLowerCase().startsWith("power ")) {
				handlePowerCommand(command.substring(6), command);
				return;
			} else if (command.toLowerCase().startsWith("powermax ")) {
				handleMaxPowerCommand(command.substring("powermax ".length()), command);
				return;
			} else if (command.toLowerCase().startsWith("splitmodeinfo ")) {
				handleSplitModeCommand(command.substring("splitmodeinfo ".length()), command);
				return;
			} else if (command.toLowerCase().startsWith("usermodecount ")) {
				handleUserModeCountCommand(command.substring("usermodecount ".length()), command);
				return;
			}
		} catch (NumberFormatException | IndexOutOfBoundsException exc) {
		}
		// Reached for unknown commands and for any parse failure caught above.
		sendError("not recognized :" + command);
		// break on unrecognized data during auth
		if (!isAuthenticated()) {
			setBreakRequested(true);
		}
	}

	/**
	 * Must be set before start(); every handler and listener reaches the panel through
	 * controlPanel().
	 */
	ET312ControlPanel _et312ControlPanel = null;

	public final void setEt312ControlPanel(ET312ControlPanel et312ControlPanel) {
		_et312ControlPanel = et312ControlPanel;
	}

	private final ET312ControlPanel controlPanel() {
		return _et312ControlPanel;
	}

	/**
	 * True only while a handler is applying a peer's change to the panel; each listener returns
	 * early while it is set.
	 */
	private boolean updatingFromAgent = false;

	private final boolean isUpdatingFromAgent() {
		return updatingFromAgent;
	}

	private PropertyChangeListener chanALevelListener;
	private PropertyChangeListener chanBLevelListener;
	private PropertyChangeListener chanAMaxLevelListener;
	private PropertyChangeListener chanBMaxLevelListener;
	private PropertyChangeListener maListener;
	private PropertyChangeListener modeListener;
	private PropertyChangeListener lockoutsListener;
	private PropertyChangeListener currentPowerListener;
	private PropertyChangeListener maxPowerListener;
	/**
	 * Guards against adding the listeners twice. A break keeps them attached across reconnects,
	 * until detachListeners runs at the end of connectionLoop.
	 */
	private boolean listenersAttached = false;

	private void attachListeners() {
		if (listenersAttached) {
			return;
		}
		controlPanel().addChanALevelListener(
				chanALevelListener = new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if (isUpdatingFromAgent()) {
							return;
						}

						// If the local level is above the limit, the level is pulled down to the
						// limit instead of being sent. With max 100 and level 120, this call sends
						// nothing and writes 100 back to the panel.
						if (controlPanel().getChanAMaxLevel() < controlPanel()
								.getChanALevel()) {
							controlPanel().setChanALevel(
									controlPanel().getChanAMaxLevel());
						} else {
							sendLevel((byte) controlPanel().getChanALevel(),
									ET312.ChannelID.A);
						}
					}
				});
		controlPanel().addChanBLevelListener(
				chanBLevelListener = new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if (isUpdatingFromAgent()) {
							return;
						}

						if (controlPanel().getChanBMaxLevel() < controlPanel()
								.getChanBLevel()) {
							controlPanel().setChanBLevel(
									controlPanel().getChanBMaxLevel());
						} else {
							sendLevel((byte) controlPanel().getChanBLevel(),
									ET312.ChannelID.B);
						}
					}
				});
		controlPanel().addChanAMaxLevelListener(
				chanAMaxLevelListener = new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if (isUpdatingFromAgent()) {
							return;
						}
						sendMaxLevel((byte) controlPanel().getChanAMaxLevel(),
								ET312.ChannelID.A);
					}
				});
		controlPanel().addChanBMaxLevelListener(
				chanBMaxLevelListener = new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if (isUpdatingFromAgent()) {
							return;
						}
						sendMaxLevel((byte) controlPanel().getChanBMaxLevel(),
								ET312.ChannelID.B);
					}
				});
		controlPanel().addMaListener(maListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (isUpdatingFromAgent()) {
					return;
				}
				sendMa((byte) controlPanel().getMaValue());
			}
		});
		controlPanel()
				.addModeListener(modeListener = new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if (isUpdatingFromAgent()) {
							return;
						}
						sendMode(controlPanel().getModeValue());
					}
				});
		controlPanel().addLockoutsListener(
				lockoutsListener = new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if (isUpdatingFromAgent()) {
							return;
						}
						sendLockouts();
					}
				});
		controlPanel().addCurrentPowerListener(
				currentPowerListener = new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if (isUpdatingFromAgent()) {
							return;
						}
						sendCurrentPower(controlPanel().getCurrentPower());
					}
				});
		controlPanel()
				.addMaxPowerListener(
						maxPowerListener = new PropertyChangeListener() {
							public void propertyChange(PropertyChangeEvent evt) {
								if (isUpdatingFromAgent()) {
									return;
								}
								sendMaxPower(controlPanel().getMaxPower());
							}
						});
		listenersAttached = true;
	}

	private void detachListeners() {
		if (!listenersAttached) {
			return;
		}
		controlPanel().removeMaListener(maListener);
		controlPanel().removeChanALevelListener(chanALevelListener);
		controlPanel().removeChanBLevelListener(chanBLevelListener);
		controlPanel().removeChanAMaxLevelListener(chanAMaxLevelListener);
		controlPanel().removeChanBMaxLevelListener(chanBMaxLevelListener);
		controlPanel().removeModeListener(modeListener);
		controlPanel().removeLockoutsListener(lockoutsListener);
		controlPanel().removeCurrentPowerListener(currentPowerListener);
		controlPanel().removeMaxPowerListener(maxPowerListener);
		listenersAttached = false;
	}

	private OutputStream output = null;

	/**
	 * Sends the level as a signed byte, so 200 goes out as "lv a -56", which the receiving handler
	 * maps back to 200. Commands end with CR alone.
	 */
	private void sendLevel(byte level, ET312.ChannelID chanID) {
		String chanStr;
		if (chanID == ET312.ChannelID.B) {
			chanStr = "b ";
		} else {
			chanStr = "a ";
		}

		try {
			output.write(("lv " + chanStr + level).getBytes());
			output.write('\r');
			output.flush();
		} catch (IOException exc) {
			// A write failure requests a stop, which ends the read loop and with it the agent.
			requestStop();
		}
	}

	private void sendMaxLevel(byte level, ET312.ChannelID chanID) {
		String chanStr;
		if (chanID == ET312.ChannelID.B) {
			chanStr = "b ";
		} else {
			chanStr = "a ";
		}

		try {
			output.write(("lvmax " + chanStr + level).getBytes());
			output.write('\r');
			output.flush();
		} catch (IOException exc) {
			requestStop();
		}
	}

	/**
	 * Formats "<command> <signed byte>" followed by CR.
	 */
	private void sendByteCommand(String command, byte arg) {
		try {
			output.write((command + " " + arg).getBytes());
			output.write('\r');
			output.flush();
		} catch (IOException exc) {
			requestStop();
		}
	}

	private void sendMa(byte level) {
		sendByteCommand("ma", level);
	}

	private void sendMode(byte mode) {
		sendByteCommand("mode", mode);
	}

	private void sendUserModeCount(byte count) {
		sendByteCommand("usermodecount", count);
	}

	private void sendSplitMode(byte splitModeNum, ET312.ChannelID chanID) {
		String chanStr;
		if (chanID == ET312.ChannelID.B) {
			chanStr = "b ";
		} else {
			chanStr = "a ";
		}

		try {
			output.write(("splitmodeinfo " + chanStr + splitModeNum).getBytes());
			output.write('\r');
			output.flush();
		} catch (IOException exc) {
			requestStop();
		}
	}

	private void sendLockMode(byte modeNumToLock) {
		sendByteCommand("lmode", modeNumToLock);
	}

	private void sendUnlockMode(byte modeNumToUnlock) {
		sendByteCommand("umode", modeNumToUnlock);
	}

	private void sendUnlockAll() {
		try {
			output.write(("ulockall").getBytes());
			output.write('\r');
			output.flush();
		} catch (IOException exc) {
			requestStop();
		}
	}

	/**
	 * Unlocks all first, then locks each listed mode, so modes unlocked locally also become
	 * unlocked on the peer.
	 */
	private void sendLockouts() {
		sendUnlockAll();
		byte[] lockedModes = controlPanel().getLockouts();
		for (int i = 0; i < lockedModes.length; ++i) {
			sendLockMode(lockedModes[i]);
		}
	}

	/**
	 * Any level other than LOW, NORMAL or HIGH, including null, is sent as "unknown".
	 */
	private void sendCurrentPower(ET312.PowerLevel powerLevel) {
		try {
			if (powerLevel == ET312.PowerLevel.LOW) {
				output.write(("power low").getBytes());
			} else if (powerLevel == ET312.PowerLevel.NORMAL) {
				output.write(("power normal").getBytes());
			} else if (powerLevel == ET312.PowerLevel.HIGH) {
				output.write(("power high").getBytes());
			} else {
				output.write(("power unknown").getBytes());
			}
			output.write('\r');
			output.flush();
		} catch (IOException exc) {
			requestStop();
		}
	}

	private void sendMaxPower(ET312.PowerLevel powerLevel) {
		try {
			if (powerLevel == ET312.PowerLevel.LOW) {
				output.write(("powermax low").getBytes());
			} else if (powerLevel == ET312.PowerLevel.NORMAL) {
				output.write(("powermax normal").getBytes());
			} else if (powerLevel == ET312.PowerLevel.HIGH) {
				output.write(("powermax high").getBytes());
			} else {
				output.write(("powermax unknown").getBytes());
			}
			output.write('\r');
			output.flush();
		} catch (IOException exc) {
			requestStop();
		}
	}

	private void sendAuth(String password) {
		try {
			output.write(("auth " + password).getBytes());
			output.write('\r');
			output.flush();
		} catch (IOException exc) {
			requestStop();
		}
	}

	private void sendOk() {
		sendOk(null);
	}

	/**
	 * Replies end with CR LF, unlike commands; the reader treats both bytes as line ends and skips
	 * the empty line between them.
	 */
	private void sendOk(String command) {
		try {
			if (command == null) {
				output.write(("ok").getBytes());
			} else {
				output.write(("ok :" + command).getBytes());
			}
			output.write('\r');
			output.write('\n');
			output.flush();
		} catch (IOException exc) {
			requestStop();
		}
	}

	private void sendError() {
		sendError(null);
	}

	/**
	 * The command echoed after " :" lets the peer match failures to requests, as handleLine does
	 * for a rejected auth.
	 */
	private void sendError(String command) {
		try {
			if (command == null) {
				output.write(("error, command ignored").getBytes());
			} else {
				output.write(("error, command ignored :" + command).getBytes());
			}
			output.write('\r');
			output.write('\n');
			output.flush();
		} catch (IOException exc) {
			requestStop();
		}
	}
}
