/*
 * Unchecked CloudException for an unregistered message channel; message optional, and restorable
 * via restoreMessage.
 */
package de.tordalor.core.api.exceptions;

public class MessageChannelNotRegisteredException extends CloudException {

    public MessageChannelNotRegisteredException() {
        super();
    }

    public MessageChannelNotRegisteredException(final String message) {
        super(message);
    }

}
