/*
 * Unchecked base for the cloud's errors; after restoreMessage with a non-null text, getMessage
 * returns that text instead of the constructor's message, and a null restore falls back.
 */
package de.tordalor.core.api.exceptions;

public class CloudException extends RuntimeException {

    private String receivedMessage;

    public CloudException(final String message) {
        super(message);
    }

    public CloudException() {
        super();
    }

    @Override
    public String getMessage() {
        return this.receivedMessage != null ? this.receivedMessage : super.getMessage();
    }

    public void restoreMessage(final String message) {
        this.receivedMessage = message;
    }
}
