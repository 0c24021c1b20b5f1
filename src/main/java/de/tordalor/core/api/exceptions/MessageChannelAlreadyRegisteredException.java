/*
 * Unchecked CloudException for a message channel registered twice; message optional, and
 * restorable via restoreMessage.
 */
package de.tordalor.core.api.exceptions;

public class MessageChannelAlreadyRegisteredException extends CloudException {

    public MessageChannelAlreadyRegisteredException() {
        super();
    }

    public MessageChannelAlreadyRegisteredException(final String message) {
        super(message);
    }

}
