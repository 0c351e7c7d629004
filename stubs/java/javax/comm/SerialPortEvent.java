// Replaces javax.comm (served by no registry): SKELETON, to be implemented over jSerialComm.
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
    public static final int DATA_AVAILABLE = 1;
    public SerialPortEvent(SerialPort source) {
        super(source);
    }
}
