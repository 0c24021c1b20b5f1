/*
 * Handlers bound to one PacketType: handle casts the untyped object to T without a check and
 * forwards it to handlePacket, and requiresRegisteredWrapper defaults to true.
 */
package de.tordalor.core.network.packets.handling;

import de.tordalor.bridge.libs.netty.channel.ChannelHandlerContext;
import de.tordalor.core.network.PacketType;
import de.tordalor.core.network.packets.types.Packet;

public interface IPacketHandler<T extends Packet> {

    PacketType getType();

    @SuppressWarnings("unchecked")
    default void handle(ChannelHandlerContext ctx, Object obj) {
        handlePacket(ctx, (T) obj);
    }

    void handlePacket(ChannelHandlerContext ctx, T packet);

    default boolean requiresRegisteredWrapper() {
        return true;
    }

}
