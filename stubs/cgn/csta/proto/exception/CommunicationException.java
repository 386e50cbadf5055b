/*
 * Stand-in for the CTI framework's CommunicationException (cgn.csta.proto), which no registry serves:
 * the checked exception of a failed exchange with another process.
 */
package cgn.csta.proto.exception;

public class CommunicationException extends Exception {

    public CommunicationException() {
    }

    public CommunicationException(Throwable cause) {
        super(cause);
    }

    public CommunicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommunicationException(String message) {
        super(message);
    }
}
