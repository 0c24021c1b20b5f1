/*
 * Reports an unknown wrapper, keeping its name for getWrapperName and putting it in the message.
 */
package de.tordalor.core.api.exceptions;

import lombok.Getter;

@Getter
public class WrapperNotFoundException extends CloudException {

    private final String wrapperName;

    public WrapperNotFoundException(String wrapperName) {
        super("Cant find Wrapper "+wrapperName);
        this.wrapperName = wrapperName;
    }
}
