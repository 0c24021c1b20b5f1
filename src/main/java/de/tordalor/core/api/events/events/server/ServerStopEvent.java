/*
 * Event for a server stopping; Lombok throws NullPointerException on a null server.
 */
package de.tordalor.core.api.events.events.server;

import de.tordalor.core.api.Server;

import lombok.NonNull;

public class ServerStopEvent extends ServerEvent {

    public ServerStopEvent(@NonNull Server server) {
        super(server);
    }
}
