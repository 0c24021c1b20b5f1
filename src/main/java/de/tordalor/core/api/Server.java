/*
 * A serialisable snapshot of one server: its name, key, group, port, wrapper, state and online
 * flag. It is built from an AbstractServer and a Wrapper, or from all fields through the Lombok
 * constructor. The API cache reuses one instance per name and refreshes it in place through
 * update, which links it to the cached Wrapper. equals and hashCode use name, key, group, port and
 * wrapper only.
 */
package de.tordalor.core.api;

import de.tordalor.core.network.PacketType;
import de.tordalor.core.server.AbstractServer;
import de.tordalor.core.server.ServerGroup;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

@Getter
@AllArgsConstructor
public class Server implements Serializable {

    @NonNull private String name;
    @NonNull private UUID key;
    @NonNull private ServerGroup serverGroup;
    private int port;
    @NonNull private Wrapper wrapper;
    @NonNull private String state;
    private boolean online;

    public Server(@NonNull AbstractServer server, @NonNull Wrapper wrapper) {
        this.name = server.getName();
        this.key = server.getKey();
        this.serverGroup = server.getGroup();
        this.port = server.getPort();
        this.wrapper = wrapper;
        this.state = server.getState();
        this.online = server.isOnline();
    }

    /**
     * Every field is copied from the incoming snapshot except the wrapper, which comes from the
     * second argument. This keeps the cached server pointing at the shared Wrapper the API holds
     * under that wrapper's name, not at the copy that arrived with the packet.
     */
    protected void update(@NonNull Server server, @NonNull Wrapper wrapper) {
        this.name = server.getName();
        this.key = server.getKey();
        this.serverGroup = server.getServerGroup();
        this.port = server.getPort();
        this.wrapper = wrapper;
        this.state = server.getState();
        this.online = server.isOnline();
    }

    protected void updateWrapper(@NonNull Wrapper wrapper) {
        this.wrapper = wrapper;
    }

    /**
     * The check compares this server's name with the name the API runs under and fails the future
     * without sending anything. The request carries only the new state, since the packet already
     * names the sending server.
     */
    public CompletableFuture<Boolean> setState(String state) {
        // Only the server this API runs on may change its own state
        TordaLorApi api = TordaLorApi.getInstance();
        if (!name.equals(api.getServerName()))
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Only the server itself can set its state, not " + name + " from " + api.getServerName()));

        return api.createRequest(PacketType.API_SERVER_STATE_CHANGE, state);
    }

    /**
     * state and online are left out, so snapshots that differ only in those compare equal. The
     * wrapper is compared through Wrapper.equals, which includes its load figures.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Server server = (Server) o;
        return port == server.port && Objects.equals(name, server.name) && Objects.equals(key, server.key) && Objects.equals(serverGroup, server.serverGroup) && Objects.equals(wrapper, server.wrapper);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, key, serverGroup, port, wrapper);
    }
}
