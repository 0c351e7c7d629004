// Replaces javax.comm (served by no registry): SKELETON, to be implemented over jSerialComm.
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;
    private final String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    public static Enumeration getPortIdentifiers() {
        return new Vector().elements();
    }

    public String getName() {
        return name;
    }

    public int getPortType() {
        return PORT_SERIAL;
    }

    public CommPort open(String appName, int timeout) throws PortInUseException {
        throw new PortInUseException();
    }
}
