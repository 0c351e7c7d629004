// Replaces javax.comm, which no registry serves, handing the serial I/O to jSerialComm.
package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.Vector;

import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

/**
 * Names one serial port by its system path. The ports named in the system property
 * "javax.comm.ports" (comma-separated paths, e.g. a pseudo-terminal) are listed first.
 */
public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;
    private final String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    public static Enumeration getPortIdentifiers() {
        Vector ids = new Vector();
        String extra = System.getProperty("javax.comm.ports", "");
        String[] names = extra.split(",");
        for (int i = 0; i < names.length; i++) {
            if (names[i].trim().length() > 0)
                ids.add(new CommPortIdentifier(names[i].trim()));
        }
        com.fazecast.jSerialComm.SerialPort[] ports = com.fazecast.jSerialComm.SerialPort.getCommPorts();
        for (int i = 0; i < ports.length; i++) {
            ids.add(new CommPortIdentifier(ports[i].getSystemPortPath()));
        }
        return ids.elements();
    }

    public String getName() {
        return name;
    }

    /**
     * Every port says serial here; javax.comm can also give PORT_PARALLEL.
     */
    public int getPortType() {
        return PORT_SERIAL;
    }

    /**
     * Opens the port (jSerialComm resolves symbolic links). The timeout is not used: a port
     * that cannot be opened at once is reported as in use.
     */
    public CommPort open(String appName, int timeout) throws PortInUseException {
        com.fazecast.jSerialComm.SerialPort port;
        try {
            port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
        } catch (SerialPortInvalidPortException ex) {
            // A path jSerialComm rejects counts as in use here; javax.comm reports unknown ports
            // with NoSuchPortException.
            throw new PortInUseException();
        }
        if (!port.openPort())
            throw new PortInUseException();
        // read() blocks until at least one byte is there; available() never blocks.
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
                | com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
        return new Port(port);
    }

    /**
     * A javax.comm SerialPort over an open jSerialComm port.
     */
    private static class Port extends SerialPort {
        private final com.fazecast.jSerialComm.SerialPort port;
        private volatile SerialPortEventListener listener = null;
        private volatile boolean notify = false;

        Port(com.fazecast.jSerialComm.SerialPort port) {
            this.port = port;
        }

        /** Reads already return as soon as one byte is there. */
        public void enableReceiveThreshold(int threshold) {
        }

        public InputStream getInputStream() {
            return port.getInputStream();
        }

        public OutputStream getOutputStream() {
            return port.getOutputStream();
        }

        public void close() {
            removeEventListener();
            port.closePort();
        }

        /** The javax.comm constants have jSerialComm's values. */
        public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
            if (!port.setComPortParameters(baud, dataBits, stopBits, parity))
                throw new UnsupportedCommOperationException();
        }

        public synchronized void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
            if (listener != null)
                throw new TooManyListenersException();
            listener = l;
            // DATA_AVAILABLE only reports; the bytes stay for the input stream.
            port.addDataListener(new SerialPortDataListener() {
                public int getListeningEvents() {
                    return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
                }
                public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent e) {
                    SerialPortEventListener l = listener;
                    if (notify && l != null)
                        l.serialEvent(new SerialPortEvent(Port.this));
                    // jSerialComm repeats the event at once while bytes wait unread: pause so
                    // that it does not spin.
                    if (port.bytesAvailable() > 0) {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            });
        }

        public synchronized void removeEventListener() {
            if (listener != null) {
                listener = null;
                port.removeDataListener();
            }
        }

        public void notifyOnDataAvailable(boolean enable) {
            notify = enable;
        }
    }
}
