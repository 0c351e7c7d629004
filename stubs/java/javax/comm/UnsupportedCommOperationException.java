// Replaces javax.comm (served by no registry).
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
}
