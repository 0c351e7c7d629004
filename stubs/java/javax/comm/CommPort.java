// Replaces javax.comm, which no registry serves, handing the serial I/O to jSerialComm.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {
    public abstract void enableReceiveThreshold(int threshold) throws UnsupportedCommOperationException;
    public abstract InputStream getInputStream() throws IOException;
    public abstract OutputStream getOutputStream() throws IOException;
    public abstract void close();
}
