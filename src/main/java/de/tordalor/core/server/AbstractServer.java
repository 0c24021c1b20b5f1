package de.tordalor.core.server;

import de.tordalor.bridge.libs.netty.channel.Channel;
import de.tordalor.core.api.Player;
import de.tordalor.core.console.Console;
import de.tordalor.core.network.PacketContainer;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

public abstract class AbstractServer {

    @Getter
    private final String name;
    @Getter
    private final ServerGroup group;
    @Getter
    @Setter(AccessLevel.PROTECTED)
    private volatile UUID key;
    @Getter @Setter
    private int port;

    @Getter @Setter
    private Channel channel;
    @Getter @Setter @NonNull
    private String state = "";

    @Getter
    private volatile ServerLifecycle lifecycle = ServerLifecycle.WAITING;
    @Getter
    private volatile long lifecycleSince = System.currentTimeMillis();
    /** Whether the server should be started again after it stops. */
    @Getter @Setter
    private volatile boolean restartAfterStop;

    /**
     * Plain ArrayList with no locking; callers have to coordinate concurrent access themselves.
     */
    @Getter
    protected final ArrayList<Player> onlinePlayers = new ArrayList<>();

    public AbstractServer(String name, ServerGroup group, int port, UUID key) {
        this.name = name;
        this.group = group;
        this.port = port;
        this.key = key;
    }

    public void addOnlinePlayer(Player player) {
        // Matches by UUID like removeOnlinePlayer, so one player is added only once.
        if (this.onlinePlayers.stream().noneMatch(p -> p.getUuid().equals(player.getUuid()))) this.onlinePlayers.add(player);
    }

    public void removeOnlinePlayer(Player player) {
        // Matches by UUID instead of equals, so a different Player instance for the same player
        // still removes the entry. It searches a copy, so the list is not read while it is being
        // changed.
        new ArrayList<>(this.onlinePlayers).stream().filter(p -> p.getUuid().equals(player.getUuid())).findAny().ifPresent(this.onlinePlayers::remove);
    }

    public abstract void start();
    public abstract CompletableFuture<AbstractServer> stop();

    public void sendPacket(PacketContainer packet) {
        // Packets sent with no channel, or with an inactive one, are dropped without notice.
        if (this.channel != null && this.channel.isActive()) {
            this.channel.writeAndFlush(packet);
        }
    }

    /**
     * Moves the server into the next lifecycle phase. Read, validate and write happen under one
     * monitor so that concurrent callers can't let an invalid transition through.
     * Returns false when the transition is not allowed.
     */
    public boolean moveTo(ServerLifecycle next) {
        ServerLifecycle old;
        synchronized (this) {
            old = this.lifecycle;
            if (!old.canBecome(next)) {
                Console.debug("%s: %s -> %s ignored", this.name, old, next);
                return false;
            }
            this.lifecycle = next;
            this.lifecycleSince = System.currentTimeMillis();
        }
        // The log and the hook run outside the monitor, so a slow hook doesn't block other
        // transitions. Two successive transitions can therefore reach the hook in either order.
        Console.debug("%s: %s -> %s", this.name, old, next);
        onLifecycleChange(old, next);
        return true;
    }

    /** Hook for the implementations; called after each successful lifecycle change. */
    protected void onLifecycleChange(ServerLifecycle old, ServerLifecycle next) {
    }

    /**
     * Reads the volatile field with no lock; the value can change right after the check.
     */
    public boolean isStarted() { return this.lifecycle.isActive(); }
    public boolean isStarting() { return this.lifecycle == ServerLifecycle.STARTING; }
    public boolean isOnline() { return this.lifecycle == ServerLifecycle.ONLINE; }
    /**
     * Time in the current phase, measured from the last successful moveTo or from construction.
     */
    public long getMillisInLifecycle() { return System.currentTimeMillis() - this.lifecycleSince; }
}
