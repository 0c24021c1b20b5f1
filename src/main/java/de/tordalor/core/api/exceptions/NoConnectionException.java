/*
 * Unchecked CloudException signalling a missing connection, with an optional message.
 */
package de.tordalor.core.api.exceptions;

public class NoConnectionException extends CloudException {

    public NoConnectionException() {
        super();
    }

    public NoConnectionException(final String message) {
        super(message);
    }
}
