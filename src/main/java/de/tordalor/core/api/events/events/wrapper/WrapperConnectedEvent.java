/*
 * Event for a wrapper connecting; Lombok throws NullPointerException on a null wrapper.
 */
package de.tordalor.core.api.events.events.wrapper;

import de.tordalor.core.api.Wrapper;

import lombok.NonNull;

public class WrapperConnectedEvent extends WrapperEvent {

    public WrapperConnectedEvent(@NonNull Wrapper wrapper) {
        super(wrapper);
    }
}
