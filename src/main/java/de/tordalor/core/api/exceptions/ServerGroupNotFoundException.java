/*
 * Reports an unknown server group, keeping its name for getServerGroupName and putting it in the
 * message.
 */
package de.tordalor.core.api.exceptions;

import lombok.Getter;

@Getter
public class ServerGroupNotFoundException extends CloudException {

    private final String serverGroupName;

    public ServerGroupNotFoundException(String serverGroupName) {
        super("Cant find ServerGroup " + serverGroupName);
        this.serverGroupName = serverGroupName;
    }
}
