/*
 * Unchecked CloudException signalling a timeout, with an optional message.
 */
package de.tordalor.core.api.exceptions;

public class TimeOutException extends CloudException {

    public TimeOutException() {
        super();
    }

    public TimeOutException(final String message) {
        super(message);
    }
}
