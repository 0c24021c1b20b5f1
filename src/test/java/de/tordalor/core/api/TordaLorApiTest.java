/*
 * Plays the far end of the API's connection. The API is connected once to an EmbeddedChannel whose
 * PacketCodec decodes inbound bytes and hands each packet to TordaLorApi.receivePacket. sent()
 * reads what the API wrote, receive() injects a packet, and answer() replies to the next request.
 * All tests share this static channel and API, so each test reads every request it causes, in
 * order, and leaves the outbound queue empty. Otherwise the next test's sent() would read a stale
 * request.
 */
package de.tordalor.core.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tordalor.bridge.libs.netty.buffer.ByteBuf;
import de.tordalor.bridge.libs.netty.channel.ChannelHandlerContext;
import de.tordalor.bridge.libs.netty.channel.SimpleChannelInboundHandler;
import de.tordalor.bridge.libs.netty.channel.embedded.EmbeddedChannel;
import de.tordalor.core.api.exceptions.MessageChannelAlreadyRegisteredException;
import de.tordalor.core.api.exceptions.NoConnectionException;
import de.tordalor.core.api.exceptions.PlayerNotFoundException;
import de.tordalor.core.api.exceptions.ServerNotFoundException;
import de.tordalor.core.api.exceptions.TimeOutException;
import de.tordalor.core.api.exceptions.ToManyRequestsException;
import de.tordalor.core.api.exceptions.WrapperNotFoundException;
import de.tordalor.core.network.PacketContainer;
import de.tordalor.core.network.PacketType;
import de.tordalor.core.network.codec.PacketCodec;
import de.tordalor.core.network.codec.PacketJson;
import de.tordalor.core.network.packets.CustomMessageChannelPacket;
import de.tordalor.core.network.packets.api.ApiRequestPacket;
import de.tordalor.core.network.packets.api.ApiResponsePacket;
import de.tordalor.core.network.packets.api.ApiUpdateObjectPacket;
import de.tordalor.core.server.ServerGroup;
import de.tordalor.core.server.ServerType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The test answers for the cloud's master on the other end of the channel. */
class TordaLorApiTest {

    static final String NAME = "Lobby-1";
    /**
     * The same group backs every server built by server(), so players on those servers belong to
     * it.
     */
    static final ServerGroup GROUP = new ServerGroup("Lobby", ServerType.SERVER, 1024, false, null, 1, true, false, "", 20, "java");
    static EmbeddedChannel channel;
    static TordaLorApi api;

    @BeforeAll
    static void connect() {
        // Inbound bytes pass through PacketCodec first, so the handler receives decoded
        // PacketContainers just as with real traffic.
        channel = new EmbeddedChannel(new PacketCodec(), new SimpleChannelInboundHandler<PacketContainer>() {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, PacketContainer packet) {
                TordaLorApi.getInstance().receivePacket(packet);
            }
        });
        // The tests show that 3 caps the open requests: with three still waiting, a fourth fails
        // at once.
        api = TordaLorApi.connect(channel, 3, NAME);
    }

    /**
     * Takes the next message the API wrote and parses its UTF-8 JSON. The finally block releases
     * the buffer even if parsing throws.
     */
    static PacketContainer sent() {
        ByteBuf buffer = channel.readOutbound();
        try {
            return PacketJson.read(buffer.toString(StandardCharsets.UTF_8));
        } finally {
            buffer.release();
        }
    }

    /**
     * Encodes the packet the way the API does and writes it inbound, so it takes the full
     * decode-and-dispatch path.
     */
    static void receive(PacketType type, Object packet) {
        channel.writeInbound(channel.alloc().buffer().writeBytes(
            PacketJson.write(new PacketContainer(type, packet)).getBytes(StandardCharsets.UTF_8)));
    }

    /** Reads the next request, checks its type and answers it. */
    static Object[] answer(PacketType type, Object response) {
        // Must follow the API call that sent the request, since it reads the oldest outbound
        // message.
        PacketContainer container = sent();
        assertEquals(type, container.getPacketType());
        ApiRequestPacket<?> request = (ApiRequestPacket<?>) container.getPacket();
        // The reply reuses the request's id and server, which is how the API matches it to the
        // waiting future.
        receive(type, new ApiResponsePacket(request.getRequestId(), request.getServer(), response));
        // The request's arguments are returned so callers can check what was sent.
        return request.getData();
    }

    /**
     * get() wraps a failed future's exception in ExecutionException; the cause returned is the
     * API's own exception.
     */
    static Throwable failure(CompletableFuture<?> future) {
        return assertThrows(ExecutionException.class, future::get).getCause();
    }

    static Server server(String name, String wrapper, String state) {
        // The UUID is derived from the name, so equal names give equal UUIDs. The wrapper numbers
        // feed the formatting check in the cache test.
        return new Server(name, UUID.nameUUIDFromBytes(name.getBytes()), GROUP, 25700, new Wrapper(wrapper, true, 0.256, 2147483648L, 0, 4294967296L), state, true);
    }

    static Player player(String name, UUID uuid, String server) {
        return new Player(name, uuid, server(server, "Wrapper-1", ""), server("Proxy-1", "Wrapper-1", ""), 1000, new ArrayList<>());
    }

    @Test
    void requestsAreAnsweredFailedIgnoredAndLimited() throws Exception {
        CompletableFuture<Boolean> stop = api.stopServer("Lobby-2");
        // The request carries the server name as its only argument, and the answer true completes
        // the future with true.
        assertArrayEquals(new Object[]{"Lobby-2"}, answer(PacketType.API_REQUEST_STOP_SERVER, true));
        assertTrue(stop.get());

        CompletableFuture<ServerGroup> group = api.getServerGroup("Missing");
        // An exception sent as the response fails the future with an exception of the same type
        // and message.
        answer(PacketType.API_REQUEST_SERVER_GROUP, new ServerNotFoundException("Missing"));
        Throwable error = failure(group);
        assertInstanceOf(ServerNotFoundException.class, error);
        assertEquals(new ServerNotFoundException("Missing").getMessage(), error.getMessage());

        CompletableFuture<Boolean> ignored = api.executeOnServer(server("Lobby-2", "Wrapper-1", ""), "say hi");
        PacketContainer request = sent();
        int id = ((ApiRequestPacket<?>) request.getPacket()).getRequestId();
        // The response names Lobby-2 instead of this API's own server, so it is ignored even
        // though the id matches.
        receive(request.getPacketType(), new ApiResponsePacket(id, "Lobby-2", true));
        assertFalse(ignored.isDone());

        // With ignored still open, these two bring the open requests to three, so "c" is refused.
        List<CompletableFuture<Boolean>> pending = List.of(api.stopServer("a"), api.stopServer("b"));
        assertInstanceOf(ToManyRequestsException.class, failure(api.stopServer("c")));
        // The same id with this server's name now completes ignored, with false.
        receive(request.getPacketType(), new ApiResponsePacket(id, NAME, false));
        assertFalse(ignored.get());
        // The requests are answered in the order they were sent, a then b.
        for (CompletableFuture<Boolean> future : pending) {
            answer(PacketType.API_REQUEST_STOP_SERVER, true);
            assertTrue(future.get());
        }

        EmbeddedChannel closed = new EmbeddedChannel();
        closed.close();
        // Connecting to a closed channel makes later requests fail with NoConnectionException.
        TordaLorApi.connect(closed, 3, NAME);
        try {
            assertInstanceOf(NoConnectionException.class, failure(api.stopServer("d")));
        } finally {
            // The finally block reconnects the shared channel for the other tests; connect hands
            // back the same instance.
            assertSame(api, TordaLorApi.connect(channel, 3, NAME));
        }
    }

    @Test
    void aLateResponseAfterTheTimeOutAnswersNoLaterRequest() throws Exception {
        // A snapshot of the live threads, so that only threads started during this test are
        // checked at the end.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        CompletableFuture<Boolean> slow = api.stopServer("Lobby-2");
        int slowId = ((ApiRequestPacket<?>) sent().getPacket()).getRequestId();
        // failure blocks until the API's time-out fails the request.
        assertInstanceOf(TimeOutException.class, failure(slow));

        List<CompletableFuture<Boolean>> next = List.of(api.stopServer("a"), api.stopServer("b"), api.stopServer("c"));
        // The late answer carries the timed-out id, and it completes none of the three new
        // requests.
        receive(PacketType.API_REQUEST_STOP_SERVER, new ApiResponsePacket(slowId, NAME, false));
        assertTrue(next.stream().noneMatch(CompletableFuture::isDone));
        for (CompletableFuture<Boolean> future : next) {
            answer(PacketType.API_REQUEST_STOP_SERVER, true);
            assertTrue(future.get());
        }
        // the time-outs leave no thread behind that keeps the JVM alive
        assertEquals(List.of(), Thread.getAllStackTraces().keySet().stream().filter(thread -> !thread.isDaemon() && !before.contains(thread)).toList());
    }

    @Test
    void wrappersServersAndPlayersAreCachedUpdatedAndRemoved() throws Exception {
        // One server update caches both the server and its wrapper, and the server's getWrapper
        // returns that cached wrapper.
        receive(PacketType.API_UPDATE_SERVER_OBJECT, new ApiUpdateObjectPacket(NAME, "Game-1", server("Game-1", "Wrapper-2", "lobby")));
        Server cached = api.getServer("Game-1").get();
        Wrapper wrapper = api.getWrapper("Wrapper-2").get();
        assertSame(wrapper, cached.getWrapper());
        // CPU 0.256 is shown as 25.60%. Memory 2147483648 and 4294967296 divided by 1024³ give
        // 2.00 and 4.00.
        assertEquals(List.of("25.60%", "2.00", "4.00"), List.of(wrapper.getCpuUsagePercent(), wrapper.getUsedMemoryString(), wrapper.getTotalMemoryString()));

        // A repeat update changes the cached object in place, so the reference already held sees
        // the new state.
        receive(PacketType.API_UPDATE_SERVER_OBJECT, new ApiUpdateObjectPacket(NAME, "Game-1", server("Game-1", "Wrapper-2", "ingame")));
        assertEquals("ingame", cached.getState());
        receive(PacketType.API_UPDATE_WRAPPER_OBJECT, new ApiUpdateObjectPacket(NAME, "Wrapper-2", new Wrapper("Wrapper-2", true, 0.5, 0, 0, 0)));
        // A wrapper update reaches servers that run on that wrapper: 0.5 is shown as 50.00%.
        assertEquals("50.00%", cached.getWrapper().getCpuUsagePercent());

        UUID uuid = UUID.randomUUID();
        // Players are keyed by their UUID string. A lookup by name and a lookup by UUID return the
        // same instance, which is linked to the cached server.
        receive(PacketType.API_UPDATE_PLAYER_OBJECT, new ApiUpdateObjectPacket(NAME, uuid.toString(), player("Alex", uuid, "Game-1")));
        Player alex = api.getPlayer("Alex").get();
        assertSame(alex, api.getPlayer(uuid).get());
        assertSame(cached, alex.getServer());
        assertEquals(List.of(alex), List.of(api.getPlayersOnServer(cached).get()));
        assertEquals(List.of(alex), List.of(api.getPlayersOnServerGroup(GROUP).get()));

        // A null object removes the entry, after which each lookup fails with its NotFound
        // exception.
        receive(PacketType.API_UPDATE_PLAYER_OBJECT, new ApiUpdateObjectPacket(NAME, uuid.toString(), null));
        receive(PacketType.API_UPDATE_SERVER_OBJECT, new ApiUpdateObjectPacket(NAME, "Game-1", null));
        receive(PacketType.API_UPDATE_WRAPPER_OBJECT, new ApiUpdateObjectPacket(NAME, "Wrapper-2", null));
        assertInstanceOf(PlayerNotFoundException.class, failure(api.getPlayer(uuid)));
        assertInstanceOf(PlayerNotFoundException.class, failure(api.getPlayer("Alex")));
        assertInstanceOf(ServerNotFoundException.class, failure(api.getServer("Game-1")));
        assertInstanceOf(WrapperNotFoundException.class, failure(api.getWrapper("Wrapper-2")));

        // a player may arrive before its server
        receive(PacketType.API_UPDATE_PLAYER_OBJECT, new ApiUpdateObjectPacket(NAME, uuid.toString(), player("Alex", uuid, "Game-9")));
        // Game-9 is not cached, so the player's server is kept as it arrived in the update.
        assertEquals("Game-9", api.getPlayer(uuid).get().getServer().getName());
        // Removed again so later tests do not see this player.
        receive(PacketType.API_UPDATE_PLAYER_OBJECT, new ApiUpdateObjectPacket(NAME, uuid.toString(), null));
    }

    @Test
    void playerActionsSendTheirRequestsAndDataRoundTrips() throws Exception {
        UUID uuid = UUID.randomUUID();
        receive(PacketType.API_UPDATE_SERVER_OBJECT, new ApiUpdateObjectPacket(NAME, NAME, server(NAME, "Wrapper-1", "")));
        receive(PacketType.API_UPDATE_PLAYER_OBJECT, new ApiUpdateObjectPacket(NAME, uuid.toString(), player("Steve", uuid, NAME)));
        Player steve = api.getPlayer(uuid).get();
        ServerLocation spawn = new ServerLocation("world", 1.5, 64, -3, 90f, 10f);

        CompletableFuture<Boolean> kick = steve.kick(null);
        // A null kick reason is sent as the empty string.
        assertArrayEquals(new Object[]{uuid.toString(), ""}, answer(PacketType.API_KICK_PLAYER, true));
        CompletableFuture<Boolean> message = steve.sendMessage("hi");
        // The message travels as JSON text, so the raw string only has to contain "hi" as a JSON
        // string.
        assertTrue(((String) answer(PacketType.API_SEND_MESSAGE_TO_PLAYER, true)[1]).contains("\"hi\""));
        CompletableFuture<Boolean> connect = steve.connect("Game-2");
        assertArrayEquals(new Object[]{uuid.toString(), "Game-2"}, answer(PacketType.API_PLAYER_CHANGE_SERVER, true));
        // Each future completes after its own answer; they are checked together here.
        assertTrue(kick.get() && message.get() && connect.get());

        CompletableFuture<Boolean> teleport = steve.connectAndTeleport("Game-2", spawn);
        // Every field survives the round trip; the int 64 comes back as the double 64.0.
        ServerLocation sent = (ServerLocation) answer(PacketType.API_PLAYER_CHANGE_SERVER_AND_TELEPORT, true)[2];
        assertEquals(List.of("world", 1.5, 64.0, -3.0, 90f, 10f), List.of(sent.getWorldName(), sent.getX(), sent.getY(), sent.getZ(), sent.getYaw(), sent.getPitch()));
        // The result is not kept, but the request still has to be read so the queue stays in
        // order.
        steve.teleport(spawn);
        assertInstanceOf(ServerLocation.class, answer(PacketType.API_PLAYER_TELEPORT, true)[1]);
        CompletableFuture<ServerLocation> location = steve.getLocation();
        answer(PacketType.API_REQUEST_GET_PLAYER_LOCATION, spawn);
        assertEquals("world", location.get().getWorldName());
        // teleport was answered first but is checked last, after the other requests in between.
        assertTrue(teleport.get());

        // setData returns at once and sends an update carrying the UUID, key and value. The value
        // is also kept locally, so getData returns 42 without a reply.
        assertTrue(steve.setData("coins", 42));
        Object[] update = answer(PacketType.API_REQUEST_PLAYER_DATA_UPDATE, true);
        assertEquals(List.of(uuid, "coins"), List.of(update[0], update[1]));
        assertEquals(Optional.of(42), steve.getData("coins"));
        steve.removeData("coins");
        // Removing a key is sent as an update whose value is null.
        assertNull(answer(PacketType.API_REQUEST_PLAYER_DATA_UPDATE, true)[2]);
        assertFalse(steve.hasData("coins"));
        assertTrue(steve.setData("reason", new IllegalStateException("full")));
        answer(PacketType.API_REQUEST_PLAYER_DATA_UPDATE, true);
        // An exception stored as data keeps its message when read back.
        assertEquals("full", steve.<IllegalStateException>getData("reason").orElseThrow().getMessage());

        // data changed elsewhere arrives as an update; a class outside the JDK value types is refused
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new File("secret"));
        }
        receive(PacketType.API_UPDATE_PLAYER_DATA, new ApiUpdateObjectPacket(NAME, uuid.toString(), new Serializable[]{"file", bytes.toByteArray()}));
        assertTrue(steve.hasData("file"));
        // The key is recorded, so hasData is true, yet no value is returned for it.
        assertEquals(Optional.empty(), steve.getData("file"));
    }

    @Test
    void messageChannelsSendToEachServerAndDeliverFromCachedOnes() throws Exception {
        // One channel name can be registered only once, whatever type it is given.
        MessageChannel<String> chat = TordaLorApi.getMessageChannelManager().registerMessageChannel("chat", String.class);
        assertThrows(MessageChannelAlreadyRegisteredException.class, () -> TordaLorApi.getMessageChannelManager().registerMessageChannel("chat", Integer.class));
        List<String> received = new ArrayList<>();
        chat.addListener((server, text) -> received.add(server.getName() + ": " + text));

        // One packet is sent per target server, in argument order, each carrying this server as
        // the source and the channel name.
        chat.sendMessage("hello", server("Game-3", "Wrapper-1", ""), server("Game-4", "Wrapper-1", ""));
        List<String> targets = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            CustomMessageChannelPacket packet = (CustomMessageChannelPacket) sent().getPacket();
            assertEquals(List.of(NAME, "chat"), List.of(packet.getSourceServerName(), packet.getMessageChannel()));
            targets.add(packet.getTargetServerName());
            // The echo names Game-3, which is not cached yet, so the listener is not called.
            receive(PacketType.CUSTOM_MESSAGE_CHANNEL, new CustomMessageChannelPacket(NAME, "Game-3", "chat", packet.getObjectBytes()));
        }
        assertEquals(List.of("Game-3", "Game-4"), targets);
        // Two targets gave exactly two packets.
        assertNull(channel.readOutbound());
        assertTrue(received.isEmpty(), "Game-3 is not cached yet");

        receive(PacketType.API_UPDATE_SERVER_OBJECT, new ApiUpdateObjectPacket(NAME, "Game-3", server("Game-3", "Wrapper-1", "")));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject("welcome");
        }
        // With Game-3 now cached, this String reaches the listener.
        receive(PacketType.CUSTOM_MESSAGE_CHANNEL, new CustomMessageChannelPacket(NAME, "Game-3", "chat", bytes.toByteArray()));
        bytes.reset();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(7);
        }
        // An Integer on this String channel is not delivered, so only "welcome" is recorded.
        receive(PacketType.CUSTOM_MESSAGE_CHANNEL, new CustomMessageChannelPacket(NAME, "Game-3", "chat", bytes.toByteArray()));
        assertEquals(List.of("Game-3: welcome"), received);
    }
}
