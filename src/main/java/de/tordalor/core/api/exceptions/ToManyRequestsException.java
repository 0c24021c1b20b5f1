/*
 * Unchecked CloudException signalling too many requests, with an optional message.
 */
package de.tordalor.core.api.exceptions;

public class ToManyRequestsException extends CloudException {

    public ToManyRequestsException() {
        super();
    }

    public ToManyRequestsException(final String message) {
        super(message);
    }
}
