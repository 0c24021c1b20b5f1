/*
 * Reports an unknown server by name; the Server constructor reads server.getName() for message and
 * field, and Lombok rejects a null Server there, while the String constructor accepts null.
 */
package de.tordalor.core.api.exceptions;

import de.tordalor.core.api.Server;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class ServerNotFoundException extends CloudException {

    private final String serverName;

    public ServerNotFoundException(String serverName) {
        super("Cant find Server " + serverName);
        this.serverName = serverName;
    }

    public ServerNotFoundException(@NonNull Server server) {
        super("Cant find Server " + server.getName());
        this.serverName = server.getName();
    }
}
