// Replaces javax.comm, which no registry serves, handing the serial I/O to jSerialComm.
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
    void serialEvent(SerialPortEvent e);
}
