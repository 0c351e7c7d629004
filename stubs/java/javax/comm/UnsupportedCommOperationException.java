// Replaces javax.comm, which no registry serves, handing the serial I/O to jSerialComm.
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
}
