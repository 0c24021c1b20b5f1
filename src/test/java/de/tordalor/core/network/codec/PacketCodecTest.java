/*
 * Checks PacketCodec on netty EmbeddedChannels. throughCodec encodes a PacketContainer on one
 * channel and decodes the resulting buffer on a second one. The first test round-trips a
 * ServerStartPacket and an API response with mixed nested values. The second feeds malformed or
 * refused JSON frames and expects nothing to be decoded, then calls PacketJson directly to see its
 * exceptions.
 */
package de.tordalor.core.network.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.tordalor.bridge.libs.gson.JsonParseException;
import de.tordalor.bridge.libs.netty.buffer.ByteBuf;
import de.tordalor.bridge.libs.netty.buffer.Unpooled;
import de.tordalor.bridge.libs.netty.channel.embedded.EmbeddedChannel;
import de.tordalor.core.api.exceptions.ServerNotFoundException;
import de.tordalor.core.api.exceptions.TimeOutException;
import de.tordalor.core.network.PacketContainer;
import de.tordalor.core.network.PacketType;
import de.tordalor.core.network.packets.ServerStartPacket;
import de.tordalor.core.network.packets.api.ApiResponsePacket;
import de.tordalor.core.server.ProxyForwarding;
import de.tordalor.core.server.ServerGroup;
import de.tordalor.core.server.ServerType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PacketCodecTest {

    private static PacketContainer throughCodec(PacketContainer container) {
        // Separate sender and receiver channels mean the decoder sees only the encoded bytes,
        // never the original object.
        EmbeddedChannel sender = new EmbeddedChannel(new PacketCodec());
        EmbeddedChannel receiver = new EmbeddedChannel(new PacketCodec());
        sender.writeOutbound(container);
        // The sender's outbound message is the ByteBuf holding the encoded frame.
        receiver.writeInbound((ByteBuf) sender.readOutbound());
        return receiver.readInbound();
    }

    @Test
    void packetsSurviveTheCodec() {
        ServerGroup group = new ServerGroup("Lobby", ServerType.SERVER, 1024, true, "Wrapper-1", 1, true, false, "-Xmx1G", 50, "java");
        UUID key = UUID.randomUUID();
        PacketContainer start = throughCodec(new PacketContainer(PacketType.SERVER_START,
            new ServerStartPacket("Lobby", group, 25700, key, true, new ProxyForwarding(ProxyForwarding.Mode.MODERN, "secret"))));
        ServerStartPacket packet = assertInstanceOf(ServerStartPacket.class, start.getPacket());
        assertEquals(PacketType.SERVER_START, start.getPacketType());
        assertEquals(group, packet.getServerGroup());
        assertEquals("Wrapper-1", packet.getServerGroup().getWrapper());
        assertEquals(key, packet.getKey());
        assertEquals(new ProxyForwarding(ProxyForwarding.Mode.MODERN, "secret"), packet.getForwarding());

        // Each element tests that its exact type comes back: Integer beside Long in one list, a
        // byte array under an enum key, an array with a null, a char, a float, NaN and two
        // exceptions.
        Object response = new Object[]{List.of(1, 2L, "three"), Map.of(ServerType.PROXY, new byte[]{1, 2}),
            new String[]{"a", null}, 'x', 1.5f, Double.NaN, new ServerNotFoundException("Lobby-9"), new TimeOutException()};
        Object[] read = (Object[]) ((ApiResponsePacket) throughCodec(new PacketContainer(PacketType.API_REQUEST_GET_SERVER,
            new ApiResponsePacket(3, "Lobby-1", response))).getPacket()).getResponse();
        // This list equality holds only if 2L comes back as a Long rather than an Integer.
        assertEquals(List.of(1, 2L, "three"), read[0]);
        assertArrayEquals(new byte[]{1, 2}, (byte[]) ((Map<?, ?>) read[1]).get(ServerType.PROXY));
        assertArrayEquals(new String[]{"a", null}, (String[]) read[2]);
        // The boxed NaN compares equal because Double.equals treats NaN as equal to itself.
        assertEquals(List.of('x', 1.5f, Double.NaN), List.of(read[3], read[4], read[5]));
        // Exceptions are compared by message, since their equals is identity.
        assertEquals(new ServerNotFoundException("Lobby-9").getMessage(), assertInstanceOf(ServerNotFoundException.class, read[6]).getMessage());
        // an exception without a message survives too
        assertInstanceOf(TimeOutException.class, read[7]);
    }

    @Test
    void malformedFramesAndForeignClassesAreRefused() {
        EmbeddedChannel channel = new EmbeddedChannel(new PacketCodec());
        // In order: text that is not JSON, a JSON array, an unknown packet type, an ArrayList
        // named as an object class, and Thread named as an array element class. Each is dropped,
        // so nothing is left to read.
        for (String frame : List.of("not json", "[1]", "{\"type\":\"NO_SUCH_TYPE\",\"packet\":null}",
            "{\"type\":\"SERVER_INFO\",\"packet\":{\"t\":\"obj\",\"c\":\"java.util.ArrayList\",\"v\":[]}}",
            "{\"type\":\"SERVER_INFO\",\"packet\":{\"t\":\"array\",\"c\":\"java.lang.Thread\",\"v\":[]}}")) {
            channel.writeInbound(Unpooled.copiedBuffer(frame, StandardCharsets.UTF_8));
            assertNull(channel.readInbound(), frame);
        }
        // Encoding a payload that holds a Thread throws JsonParseException instead of producing a
        // frame.
        assertThrows(JsonParseException.class, () -> PacketJson.write(new PacketContainer(PacketType.SERVER_INFO, new ArrayList<>(List.of(new Thread())))));
        // Reading an enum value of a class such as DayOfWeek throws JsonParseException as well.
        assertThrows(JsonParseException.class, () -> PacketJson.read("{\"type\":null,\"packet\":{\"t\":\"enum\",\"c\":\"java.time.DayOfWeek\",\"v\":\"MONDAY\"}}"));
    }
}
