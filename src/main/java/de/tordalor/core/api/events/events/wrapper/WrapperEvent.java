/*
 * Abstract base for events about one Wrapper, exposed through getWrapper; the Lombok constructor
 * rejects a null wrapper with NullPointerException.
 */
package de.tordalor.core.api.events.events.wrapper;

import de.tordalor.core.api.Wrapper;
import de.tordalor.core.api.events.Event;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

@Getter
@AllArgsConstructor
public abstract class WrapperEvent extends Event {

    @NonNull
    private final Wrapper wrapper;

}
