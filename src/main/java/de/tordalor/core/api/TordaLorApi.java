package de.tordalor.core.api;

import de.tordalor.bridge.libs.netty.channel.Channel;
import de.tordalor.core.api.exceptions.NoConnectionException;
import de.tordalor.core.api.exceptions.PlayerNotFoundException;
import de.tordalor.core.api.exceptions.ServerNotFoundException;
import de.tordalor.core.api.exceptions.TimeOutException;
import de.tordalor.core.api.exceptions.ToManyRequestsException;
import de.tordalor.core.api.exceptions.WrapperNotFoundException;
import de.tordalor.core.network.PacketContainer;
import de.tordalor.core.network.PacketType;
import de.tordalor.core.network.packets.CustomMessageChannelPacket;
import de.tordalor.core.network.packets.api.ApiRequestPacket;
import de.tordalor.core.network.packets.api.ApiResponsePacket;
import de.tordalor.core.network.packets.api.ApiUpdateObjectPacket;
import de.tordalor.core.server.ServerGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.NonNull;

/**
 * Singleton client for the cloud API; requests are matched to responses by a pooled request id,
 * and server, wrapper and player objects are cached from update packets.
 */
@SuppressWarnings("ALL")
public class TordaLorApi {

    @Getter private static TordaLorApi instance;
    /** One daemon thread fails the requests that got no response in time. */
    private static final Timer REQUEST_TIMEOUTS = new Timer("api-request-timeouts", true);
    // The callers, the network and the time-out thread all use the pool and the futures.
    private final ConcurrentLinkedQueue<Integer> requestIds = new ConcurrentLinkedQueue<>();
    /** A timed out id may still be answered late, so a fresh id from here takes its place. */
    private final AtomicInteger nextRequestId = new AtomicInteger();
    @Getter private static final MessageChannelManager messageChannelManager = new MessageChannelManager();
    @Getter private final String serverName;
    @Getter private volatile Channel channel;
    private final ConcurrentHashMap<Integer, CompletableFuture<?>> futures;
    private final HashMap<String, Server> serverObjects = new HashMap<>();
    private final HashMap<String, Wrapper> wrapperObjects = new HashMap<>();
    private final HashMap<UUID, Player> playerObjects = new HashMap<>();

    /**
     * A second construction leaves this object empty and keeps the first instance; use connect to
     * get the live instance.
     */
    public TordaLorApi(Channel channel, int maxRequests, String serverName) {
        if (instance != null) {
            this.channel = null;
            this.futures = null;
            this.serverName = null;
            return;
        }
        instance = this;
        this.channel = channel;
        this.serverName = serverName;
        this.futures = new ConcurrentHashMap<>();

        // Ids 0 to maxRequests-1 form the pool; with maxRequests 3 at most three requests can be
        // pending, and a fourth fails with ToManyRequestsException.
        for (int i = 0; i < maxRequests; i++) requestIds.add(nextRequestId.getAndIncrement());
    }

    public void reconnect(Channel channel) {
        this.channel = channel;
    }

    /**
     * Reuses the existing instance and only swaps its channel, so maxRequests and serverName from
     * later calls are ignored.
     */
    public static TordaLorApi connect(Channel channel, int maxRequests, String serverName) {
        if (instance != null) {
            instance.reconnect(channel);
            return instance;
        }

        return new TordaLorApi(channel, maxRequests, serverName);
    }

    public List<String> getAllWrapperNames() {
        return wrapperObjects.values().stream().map(Wrapper::getName).toList();
    }

    public List<String> getAllServerNames() {
        return serverObjects.values().stream().map(Server::getName).toList();
    }

    public void receivePacket(PacketContainer packetContainer) {
        if (packetContainer.getPacket() instanceof CustomMessageChannelPacket packet) {
            // The channels are copied into a list first, so a handler may change the channel map
            // while this loop runs.
            getMessageChannelManager().getMessageChannels().values().stream().toList().stream()
                    .filter((messageChannel -> messageChannel.getChannel().equals(packet.getMessageChannel())))
                    .forEach(messageChannel -> messageChannel.handelPacket(packetContainer));
        } else if (packetContainer.getPacket() instanceof ApiResponsePacket apiResponsePacket) {
            // Responses addressed to other servers share the connection and are dropped here
            // without touching the pool.
            if (!apiResponsePacket.getServer().equals(this.serverName)) return;

            // Only the first to remove the future settles it and returns its id, so a second response
            // with the same id, or one after the time-out, finds no future and is dropped.
            CompletableFuture<Object> future = (CompletableFuture<Object>) futures.remove(apiResponsePacket.getRequestId());
            if (future == null) return;
            if (apiResponsePacket.getResponse() instanceof Throwable)
                future.completeExceptionally((Throwable) apiResponsePacket.getResponse());
            else
                future.complete(apiResponsePacket.getResponse());

            this.requestIds.add(apiResponsePacket.getRequestId());
        } else if (packetContainer.getPacket() instanceof ApiUpdateObjectPacket apiUpdatePacket) {
            switch (packetContainer.getPacketType()) {
                case API_UPDATE_SERVER_OBJECT -> {
                    Server server = (Server) apiUpdatePacket.getObject();

                    if (server == null) {
                        serverObjects.remove(apiUpdatePacket.getName());
                        return;
                    }

                    // The first wrapper seen under a name stays the shared instance, so every
                    // server on that wrapper points to the same object.
                    if (!wrapperObjects.containsKey(server.getWrapper().getName())) {
                        wrapperObjects.put(server.getWrapper().getName(), server.getWrapper());
                    }

                    Wrapper wrapper = wrapperObjects.get(server.getWrapper().getName());

                    // A known server is updated in place, so references held by callers stay
                    // current.
                    if (serverObjects.containsKey(apiUpdatePacket.getName())) {
                        serverObjects.get(apiUpdatePacket.getName()).update(server, wrapper);
                    } else {
                        server.updateWrapper(wrapper);
                        serverObjects.put(apiUpdatePacket.getName(), server);
                    }
                }
                case API_UPDATE_WRAPPER_OBJECT -> {
                    Wrapper wrapper = (Wrapper) apiUpdatePacket.getObject();

                    if (wrapper == null) {
                        wrapperObjects.remove(apiUpdatePacket.getName());
                        return;
                    }

                    if (wrapperObjects.containsKey(apiUpdatePacket.getName()))
                        wrapperObjects.get(apiUpdatePacket.getName()).update(wrapper);
                    else
                        wrapperObjects.put(apiUpdatePacket.getName(), wrapper);
                }
                case API_UPDATE_PLAYER_OBJECT -> {
                    Player player = (Player) apiUpdatePacket.getObject();
                    // For player packets the name field holds the UUID string; a malformed one
                    // makes fromString throw.
                    UUID playerUUID = UUID.fromString(apiUpdatePacket.getName());

                    if (player == null) {
                        playerObjects.remove(playerUUID);
                        return;
                    }
                    if (playerObjects.containsKey(playerUUID)) {
                        playerObjects.get(playerUUID).update(player, serverObjects.getOrDefault(player.getServer().getName(), player.getServer()));
                    } else {
                        // A new player is linked to the cached server object; until that server has
                        // arrived, the player keeps the server it came with.
                        player.update(player, serverObjects.getOrDefault(player.getServer().getName(), player.getServer()));
                        playerObjects.put(playerUUID, player);
                    }
                }
                case API_UPDATE_PLAYER_DATA -> {
                    // The payload is a two-element array: the key string at index 0 and the raw
                    // bytes at index 1. Data for an uncached player is dropped.
                    Object[] object = (Object[]) apiUpdatePacket.getObject();
                    UUID playerUUID = UUID.fromString(apiUpdatePacket.getName());
                    String key = object[0].toString();
                    byte[] data = (byte[]) object[1];
                    if (playerObjects.containsKey(playerUUID)) {
                        playerObjects.get(playerUUID).updateData(key, data);
                    }
                }
            }
        }
    }

    /**
     * Execute a command on a specific server
     *
     * @param server        server
     * @param command       execute command
     * @return CompletableFuture< Boolean > completed by the cloud's response, or with a TimeOutException after 10 seconds
     */
    public CompletableFuture<Boolean> executeOnServer(@NonNull Server server, @NonNull String command) {
        return createRequest(PacketType.API_REQUEST_EXECUTE_ON_SERVER, server.getName(), command);
    }

    /**
     * Get all ServerGroups global
     *
     * @return CompletableFuture< ServerGroup[] > store array with all ServerGroups, or a TimeOutException after 10 seconds
     */
    public CompletableFuture<ServerGroup[]> getServerGroups() {
        return createRequest(PacketType.API_REQUEST_SERVER_GROUPS);
    }

    /**
     * Get on ServerGroup by name
     *
     * @param serverGroupName serverGroup name
     * @return CompletableFuture< ServerGroup > store the serverGroup, or a TimeOutException after 10 seconds
     */
    public CompletableFuture<ServerGroup> getServerGroup(@NonNull String serverGroupName) {
        return createRequest(PacketType.API_REQUEST_SERVER_GROUP, serverGroupName);
    }

    /**
     * Get Wrapper from all cached wrappers by name
     *
     * @param wrapperName wrapper name
     * @return CompletableFuture< Wrapper > store the wrapperObject, or a WrapperNotFoundException
     */
    public CompletableFuture<Wrapper> getWrapper(String wrapperName) {
        CompletableFuture<Wrapper> future = new CompletableFuture<>();
        Wrapper wrapper = wrapperObjects.get(wrapperName);

        if (wrapper == null) future.completeExceptionally(new WrapperNotFoundException(wrapperName));
        else future.complete(wrapper);

        return future;
    }

    /**
     * Get all cached Wrappers
     *
     * @return CompletableFuture< Wrapper[] > store array with all wrappers
     */
    public CompletableFuture<Wrapper[]> getWrappers() {
        CompletableFuture<Wrapper[]> future = new CompletableFuture<>();

        Wrapper[] wrappers = wrapperObjects.values().toArray(Wrapper[]::new);
        future.complete(wrappers);

        return future;
    }

    /**
     * Ask the cloud to stop this wrapper
     *
     * @param wrapper wrapper
     * @return CompletableFuture< Boolean > if wrapper was stopped, or a TimeOutException after 10 seconds
     */
    public CompletableFuture<Boolean> stopWrapper(Wrapper wrapper) {
        return createRequest(PacketType.API_REQUEST_WRAPPER_STOP, wrapper.getName());
    }

    /**
     * Stops the targeted {@link Server}.
     *
     * @param server The target to stop.
     */
    public CompletableFuture<Boolean> stopServer(Server server) {
        return stopServer(server.getName());
    }

    /**
     * Stops the targeted server.
     *
     * @param serverName The target name to stop.
     */
    public CompletableFuture<Boolean> stopServer(String serverName) {
        return createRequest(PacketType.API_REQUEST_STOP_SERVER, serverName);
    }

    /**
     * Get cached Player by uuid
     *
     * @param uuid player uuid
     * @return CompletableFuture(Player) the found player, or a PlayerNotFoundException
     */
    public CompletableFuture<Player> getPlayer(UUID uuid) {
        CompletableFuture<Player> future = new CompletableFuture<>();
        Player player = playerObjects.get(uuid);

        if (player == null) future.completeExceptionally(new PlayerNotFoundException(uuid));
        else future.complete(player);

        return future;
    }

    /**
     * Get cached Player by name
     *
     * @param name player name
     * @return CompletableFuture(Player) the found player, or a PlayerNotFoundException
     */
    public CompletableFuture<Player> getPlayer(String name) {
        CompletableFuture<Player> future = new CompletableFuture<>();
        Player player = playerObjects.values().stream().filter(cached -> cached.getName().equals(name)).findFirst().orElse(null);

        if (player == null) future.completeExceptionally(new PlayerNotFoundException(name));
        else future.complete(player);

        return future;
    }

    /**
     * Get all cached online players
     *
     * @return CompletableFuture< Player[] > store all cached players
     */
    public CompletableFuture<Player[]> getPlayers() {
        CompletableFuture<Player[]> future = new CompletableFuture<>();

        Player[] players = playerObjects.values().toArray(Player[]::new);
        future.complete(players);

        return future;
    }

    public ArrayList<Player> getCachedPlayers() {
        return new ArrayList<>(playerObjects.values());
    }

    /**
     * Get all cached online players on one server
     *
     * @param server server
     * @return CompletableFuture< Player[] > store the players on that server
     */
    public CompletableFuture<Player[]> getPlayersOnServer(Server server) {
        CompletableFuture<Player[]> future = new CompletableFuture<>();

        Player[] players = playerObjects.values().stream().filter(player -> player.getServer().equals(server)).toArray(Player[]::new);
        future.complete(players);

        return future;
    }

    /**
     * Get all cached online players on one servergroup
     *
     * @param serverGroup servergroup
     * @return CompletableFuture< Player[] > store the players on that servergroup
     */
    public CompletableFuture<Player[]> getPlayersOnServerGroup(ServerGroup serverGroup) {
        CompletableFuture<Player[]> future = new CompletableFuture<>();

        Player[] players = playerObjects.values().stream().filter(player -> player.getServer().getServerGroup().equals(serverGroup)).toArray(Player[]::new);
        future.complete(players);

        return future;
    }

    /**
     * Start server by servergroup
     *
     * @param serverGroup servergroup
     * @return CompletableFuture< Server > store server, or a TimeOutException after 10 seconds
     */
    public CompletableFuture<Server> startServer(ServerGroup serverGroup) {
        // Asks for one server and returns the first element of the returned array.
        return startServer(serverGroup, 1).thenApply(servers -> servers[0]);
    }

    /**
     * Start server by servergroup
     *
     * @param serverGroup servergroup
     * @param amount  how many servers you will start
     * @return CompletableFuture< Server[] > store all started servers, or a TimeOutException after 10 seconds
     */
    public CompletableFuture<Server[]> startServer(ServerGroup serverGroup, int amount) {
        // The amount is sent as its decimal string, for example 3 becomes "3".
        return createRequest(PacketType.API_REQUEST_START_SERVER, serverGroup.getName(), ""+amount);
    }

    /**
     * Get one server by name from all cached servers
     *
     * @param serverName server name
     * @return CompletableFuture< Server > store the server, or a ServerNotFoundException
     */
    public CompletableFuture<Server> getServer(String serverName) {
        CompletableFuture<Server> future = new CompletableFuture<>();
        Server server = serverObjects.get(serverName);

        if (server == null)
            future.completeExceptionally(new ServerNotFoundException(serverName));
        else
            future.complete(server);

        return future;
    }

    public ArrayList<Server> getCachedServers() {
        return new ArrayList<>(serverObjects.values());
    }

    public Optional<Server> getCachedServer(String serverName) {
        return serverObjects.values().stream().filter(server -> server.getName().equals(serverName)).findAny();
    }

    /**
     * Get all cached Servers
     *
     * @return CompletableFuture< Server[] > store array with all servers
     */
    public CompletableFuture<Server[]> getAllServers() {
        CompletableFuture<Server[]> future = new CompletableFuture<>();
        Server[] servers = serverObjects.values().stream().toArray(Server[]::new);
        future.complete(servers);

        return future;
    }

    /**
     * Get all Servers of one servergroup
     *
     * @param serverGroup serverGroup
     * @return CompletableFuture< Server[] > store array with the servers, or a TimeOutException after 10 seconds
     */
    public CompletableFuture<Server[]> getAllServersByGroup(ServerGroup serverGroup) {
        return createRequest(PacketType.API_REQUEST_GET_SERVERS, serverGroup.getName());
    }

    protected CompletableFuture<Boolean> sendPlayerDataUpdate(Player player, String key, byte[] bytes) {
        return createRequest(PacketType.API_REQUEST_PLAYER_DATA_UPDATE, new Serializable[]{player.getUuid(), key, bytes});
    }

    /**
     * Takes an id from the pool, registers the future under it and sends the request; the future
     * fails at once when the pool is empty or the channel is closed.
     */
    protected <T, Z> CompletableFuture<T> createRequest(PacketType packetType, Z... data) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Integer requestId = requestIds.poll();
        if (requestId == null) {
            future.completeExceptionally(new ToManyRequestsException());
            return future;
        }

        ApiRequestPacket<Z> apiRequestPacket = new ApiRequestPacket<>(requestId, serverName, data);

        PacketContainer packetContainer = new PacketContainer(packetType, apiRequestPacket);
        // The future is registered before the channel check, so it stays in the map when the
        // channel is closed; only the id goes back to the pool.
        futures.put(requestId, future);

        if (channel == null || !channel.isOpen()) {
            future.completeExceptionally(new NoConnectionException());
            requestIds.add(requestId);
            return future;
        }

        channel.writeAndFlush(packetContainer);

        // Fail the request if no response arrives within 10 seconds; a fresh id takes its place
        REQUEST_TIMEOUTS.schedule(new TimerTask() {
            @Override
            public void run() {
                // Only the first to remove the future settles it, so a late response after the
                // timeout does not change the result.
                // The fresh id is in the pool before the caller learns of the time-out.
                if (futures.remove(requestId, future)) {
                    requestIds.add(nextRequestId.getAndIncrement());
                    future.completeExceptionally(new TimeOutException());
                }
            }
        }, 10000);

        return future;
    }

}
