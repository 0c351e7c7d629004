// Replaces javax.comm, which no registry serves, handing the serial I/O to jSerialComm.
package javax.comm;

import java.util.TooManyListenersException;

/**
 * Unlike javax.comm's SerialPort, this declares only these members; setDTR and others are absent.
 */
public abstract class SerialPort extends CommPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;
    public abstract void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException;
    public abstract void addEventListener(SerialPortEventListener listener) throws TooManyListenersException;
    public abstract void removeEventListener();
    public abstract void notifyOnDataAvailable(boolean enable);
}
