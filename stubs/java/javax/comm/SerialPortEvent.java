// Replaces javax.comm, which no registry serves, handing the serial I/O to jSerialComm.
package javax.comm;

import java.util.EventObject;

/**
 * Keeps no event type, unlike javax.comm's.
 */
public class SerialPortEvent extends EventObject {
    public static final int DATA_AVAILABLE = 1;
    public SerialPortEvent(SerialPort source) {
        super(source);
    }
}
