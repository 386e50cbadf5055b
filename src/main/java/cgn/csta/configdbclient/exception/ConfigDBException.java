/*
 * Checked exception for config DB client failures, a subtype of CommunicationException, so callers
 * catching that type also catch it.
 */
package cgn.csta.configdbclient.exception;

import cgn.csta.proto.exception.CommunicationException;

public class ConfigDBException extends CommunicationException {

    public ConfigDBException() {
    }

    public ConfigDBException(Throwable cause) {
        super(cause);
    }

    public ConfigDBException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigDBException(String message) {
        super(message);
    }

}
