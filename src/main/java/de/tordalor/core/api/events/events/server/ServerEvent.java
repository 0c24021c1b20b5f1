/*
 * Base for events about one server; a subclass hands its server to the generated constructor, and
 * handlers read it through getServer.
 */
package de.tordalor.core.api.events.events.server;

import de.tordalor.core.api.Server;
import de.tordalor.core.api.events.Event;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

@Getter
@AllArgsConstructor
public abstract class ServerEvent extends Event {

    /**
     * The generated constructor rejects a null server.
     */
    @NonNull
    private final Server server;

}
