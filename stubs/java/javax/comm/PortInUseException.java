// Replaces javax.comm (served by no registry).
package javax.comm;

public class PortInUseException extends Exception {
}
