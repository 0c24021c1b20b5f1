/*
 * Event for a server starting; Lombok throws NullPointerException on a null server.
 */
package de.tordalor.core.api.events.events.server;

import de.tordalor.core.api.Server;

import lombok.NonNull;

public class ServerStartEvent extends ServerEvent {

    public ServerStartEvent(@NonNull Server server) {
        super(server);
    }

}
