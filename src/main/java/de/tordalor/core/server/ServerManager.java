package de.tordalor.core.server;

import de.tordalor.core.api.Server;
import de.tordalor.core.console.Console;
import de.tordalor.core.network.PacketContainer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.Setter;

import org.jetbrains.annotations.NotNull;

public class ServerManager<T extends AbstractServer> {

    /**
     * Idle servers are checked every five minutes, which is far less often than the five second
     * lifecycle tick.
     */
    private static final long IDLE_CHECK_SECONDS = 300;

    /** A started server that did not connect back within this time is restarted. */
    static final long START_TIMEOUT_MILLIS = 10 * 60 * 1000L;

    /** A stop that was not confirmed by the server within this time is completed and the server is removed. */
    static final long STOP_TIMEOUT_MILLIS = 4 * 60 * 1000L;

    @Getter
    private final List<T> servers = new CopyOnWriteArrayList<>();

    @Setter
    private Predicate<ServerGroup> groupExists = group -> true;

    private static final long PORT_BLOCK_MILLIS = 10 * 60 * 1000L;
    private final Map<Integer, Long> blockedPorts = new ConcurrentHashMap<>();

    /**
     * Only the master runs the scheduler, so on other nodes servers are never started, timed out
     * or stopped as idle by this class.
     */
    public ServerManager(boolean isMaster) {
        if (isMaster) {
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
                    Thread.ofPlatform().name("server-scheduler").daemon().factory());
            // A fixed delay means a slow tick pushes the next one back instead of overlapping it,
            // and both tasks share one daemon thread.
            scheduler.scheduleWithFixedDelay(this::tick, 5, 5, TimeUnit.SECONDS);
            scheduler.scheduleWithFixedDelay(this::stopIdleServers, IDLE_CHECK_SECONDS, IDLE_CHECK_SECONDS, TimeUnit.SECONDS);
        }
    }

    /**
     * Advances every server by one step. Runs only on the master node.
     */
    void tick() {
        // The copy-on-write list lets the loop run while servers are added or removed, and it
        // walks the snapshot taken at the start.
        for (T server : servers) {
            try {
                switch (server.getLifecycle()) {
                    // WAITING servers are started here, so putting a server back to WAITING is
                    // enough to restart it within about five seconds.
                    case WAITING -> server.start();
                    case STARTING -> {
                        if (server.getMillisInLifecycle() > START_TIMEOUT_MILLIS) {
                            Console.warn("%s did not connect %s minutes after its start and is restarted", server.getName(), START_TIMEOUT_MILLIS / 60000);
                            // stopServer decides the restart, so a timed out server comes back
                            // only while the group needs it for its minimum count.
                            stopServer(server);
                        }
                    }
                    case STOPPING -> {
                        // A stop can be lost, keep the master from waiting for a server forever.
                        if (server.getMillisInLifecycle() > STOP_TIMEOUT_MILLIS) {
                            Console.warn("The stop of %s was not confirmed and is completed", server.getName());
                            // Forcing finishStop here gives the same result as a confirmed stop,
                            // so a lost confirmation is not treated differently.
                            finishStop(server);
                        }
                    }
                    default -> {
                        // nothing to do for the other lifecycles
                    }
                }
            } catch (RuntimeException e) {
                Console.error("Error at %s: %s", server.getName(), e.getMessage());
            }
        }
    }

    /**
     * Stops empty online servers of every group above the group's minimum server count.
     * Servers in the ingame state are kept.
     */
    private void stopIdleServers() {
        servers.stream()
                .map(AbstractServer::getGroup)
                .distinct()
                .forEach(group -> {
                    // Servers in the ingame state are left out of both the count and the stopping.
                    var online = getActiveServersFromGroup(group).stream()
                            .filter(AbstractServer::isOnline)
                            .filter(server -> !server.getState().equalsIgnoreCase("ingame"))
                            .toList();
                    // For example, with 5 online servers and a minimum of 2, the surplus is 3, so
                    // at most 3 empty servers are stopped. A negative surplus is clamped to 0
                    // below.
                    var surplus = online.size() - group.getMinServers();
                    online.stream()
                            .filter(server -> server.getOnlinePlayers().isEmpty())
                            .limit(Math.max(0, surplus))
                            .forEach(server -> {
                                // As in the tick, a failing stop must not end the scheduled check.
                                try {
                                    stopServer(server);
                                } catch (RuntimeException e) {
                                    Console.error("Error at %s: %s", server.getName(), e.getMessage());
                                }
                            });
                });
    }

    public boolean startServer(T server) {
        var serverGroup = server.getGroup();
        // A static group keeps at most one active server, where WAITING counts as active.
        if (serverGroup.isStaticServer() && this.getServersAmountFromGroup(serverGroup) >= 1) {
            Console.error("Tried to start a static server that is already running!");
            return false;
        }
        // The server is added before start so that the tick and the lookups already see it.
        this.servers.add(server);
        server.start();
        return true;
    }

    public int getServerPort(ServerGroup serverGroup) {
        if (serverGroup.getType().equals(ServerType.PROXY)) {
            // Proxies search upward from 25565 and other servers from 25700, so the two ranges can
            // meet once enough ports are in use.
            return getNextPort(25565);
        } else {
            return getNextPort(25700);
        }
    }

    /**
     * Takes the server off the network for good, it is never restarted.
     */
    public void stopServerAndRemove(T server) {
        // This is cleared before stop, because stop reads the flag for a server that is still
        // WAITING.
        server.setRestartAfterStop(false);
        stop(server);
    }

    /**
     * Stops the server. The server is restarted automatically when the group would fall
     * below its minimum server count without it.
     */
    public void stopServer(T server) {
        var group = server.getGroup();
        // The server itself is left out of the count, so the restart decision is about the group
        // without it.
        var othersActive = getActiveServersFromGroup(group).stream().filter(currentServer -> currentServer != server).count();
        // For example, with a minimum of 2 and one other active server, 1 < 2, so the server is
        // restarted after the stop. A group that no longer exists is never restarted.
        server.setRestartAfterStop(groupExists.test(group) && othersActive < group.getMinServers());
        stop(server);
    }

    private void stop(T server) {
        // A WAITING server never ran, so there is nothing to stop. It stays in the list to be
        // started again, or it is removed right away.
        if (server.getLifecycle() == ServerLifecycle.WAITING) {
            if (!server.isRestartAfterStop()) {
                // The move fails when the tick has just started it; then it is stopped as a started
                // server and stays tracked until the stop completes.
                if (server.moveTo(ServerLifecycle.STOPPED)) this.servers.remove(server);
                else server.stop();
            }
            return;
        }
        server.stop();
    }

    /**
     * Completes a confirmed stop. A server that is restarted afterwards is put back to WAITING,
     * so the next tick starts it again. Only acts on a server that still waits for the stop,
     * so restarted or stopped servers are never removed by a late confirmation.
     */
    public void finishStop(T server) {
        // A late or repeated confirmation for a server that is not STOPPING is ignored.
        if (server.getLifecycle() != ServerLifecycle.STOPPING) {
            return;
        }
        // The group is checked again because it may have been deleted while the stop was running.
        if (server.isRestartAfterStop() && groupExists.test(server.getGroup())) {
            server.moveTo(ServerLifecycle.WAITING);
        } else {
            server.moveTo(ServerLifecycle.STOPPED);
            this.servers.remove(server);
        }
    }

    public CompletableFuture<Void> stopAllServers() {
        var futures = new ArrayList<CompletableFuture<AbstractServer>>();
        for (var server : this.servers) {
            server.setRestartAfterStop(false);
            futures.add(server.stop());
        }
        // The list is cleared at once, without waiting for the stops, so the tick no longer
        // handles these servers.
        this.servers.clear();
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

    public void stopServersFromGroup(ServerGroup serverGroup) {
        // getServersFromGroup returns a snapshot, so removing servers while looping over it is
        // fine.
        this.getServersFromGroup(serverGroup).forEach(this::stopServerAndRemove);
    }

    public List<T> getServersFromGroup(ServerGroup serverGroup) {
        return this.servers.stream()
                .filter(server -> server.getGroup().equals(serverGroup))
                .toList();
    }

    public List<T> getActiveServersFromGroup(ServerGroup serverGroup) {
        return this.servers.stream()
                .filter(server -> server.getGroup().equals(serverGroup))
                .filter(server -> server.getLifecycle() == ServerLifecycle.WAITING || server.getLifecycle().isActive())
                .toList();
    }

    /**
     * Returns the server matching the name. Servers that are not stopping are preferred,
     * a stopping server is returned only as last resort.
     */
    @NotNull
    public Optional<T> getServerByName(String name) {
        // false sorts before true, so a non-stopping server wins. A restarted server can share its
        // name with one that is still stopping.
        return this.servers.stream()
                .filter(server -> server.getName().equals(name))
                .min(Comparator.comparing(server -> server.getLifecycle() == ServerLifecycle.STOPPING));
    }

    @NotNull
    public Optional<T> getServerByNameAndKey(String name, UUID key) {
        return this.servers.stream()
                .filter(server -> server.getName().equals(name) && key != null && key.equals(server.getKey()))
                .findFirst();
    }

    @NotNull
    public Optional<T> getOnlineServerByName(String name) {
        return this.servers.stream()
                .filter(AbstractServer::isOnline)
                .filter(server -> server.getName().equals(name))
                .findFirst();
    }

    @NotNull
    public Optional<T> getStartedNotOnlineServer(String name) {
        return this.servers.stream()
                .filter(AbstractServer::isStarting)
                .filter(server -> server.getName().equals(name))
                .findFirst();
    }

    @NotNull
    public List<T> getServersByType(ServerType type) {
        return this.servers.stream().filter(server -> server.getGroup().getType() == type).toList();
    }

    @NotNull
    public Optional<T> getServerByApiServer(Server server) {
        return this.getServerByName(server.getName());
    }

    public void sendPacketToAllServers(PacketContainer container) {
        this.servers.stream()
                .filter(AbstractServer::isOnline)
                .filter(server -> server.getChannel() != null && server.getChannel().isActive())
                .forEach(server -> server.getChannel().writeAndFlush(container));
    }

    public void sendPacketToAllServers(ServerType serverType, PacketContainer container) {
        this.servers.stream()
                .filter(AbstractServer::isOnline)
                .filter(server -> server.getChannel() != null && server.getChannel().isOpen())
                .filter(server -> server.getGroup().getType().equals(serverType))
                .forEach(server -> server.getChannel().writeAndFlush(container));
    }

    public long getServersAmountFromGroup(ServerGroup serverGroup) {
        return this.getActiveServersFromGroup(serverGroup).size();
    }

    public String getServerNameForNextServer(ServerGroup serverGroup) {
        // A static server always gets the bare group name.
        if (serverGroup.isStaticServer()) return serverGroup.getName();
        var index = 1;
        // The lowest unused index is taken, so the gaps left by stopped servers are filled first.
        // For example, with Lobby-1 and Lobby-3 present, the next name is Lobby-2.
        while (this.existServerWithName(serverGroup.getName() + "-" + index)) {
            index++;
        }
        return serverGroup.getName() + "-" + index;
    }

    public boolean existServerWithName(String name) {
        return this.servers.stream().anyMatch(server -> server.getName().equals(name));
    }

    /**
     * Keeps the port from being handed out for the next ten minutes.
     */
    public void blockPort(int port) {
        this.blockedPorts.put(port, System.currentTimeMillis() + PORT_BLOCK_MILLIS);
    }

    private int getNextPort(int startIndex) {
        // Expired blocks are dropped on every lookup, so the map only holds ports that are still
        // blocked.
        this.blockedPorts.values().removeIf(until -> until < System.currentTimeMillis());
        var used = new HashSet<Integer>(this.blockedPorts.keySet());
        this.servers.forEach(server -> used.add(server.getPort()));
        int port;
        // Ports of every tracked server are skipped, stopping ones included. There is no upper
        // bound.
        for (port = startIndex; used.contains(port); port++) {
            // Searches the next free port.
        }
        return port;
    }
}
