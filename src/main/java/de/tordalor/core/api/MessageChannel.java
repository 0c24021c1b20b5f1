/*
 * A typed channel that carries serialized Java objects between named servers inside custom-message
 * packets. sendMessage writes one object and sends one packet per target server over the API's
 * network channel. handelPacket filters incoming packets by type and channel name, reads the
 * object back and checks its type. It then passes the object, with the sending server, to every
 * registered listener.
 */
package de.tordalor.core.api;

import de.tordalor.core.network.PacketContainer;
import de.tordalor.core.network.PacketType;
import de.tordalor.core.network.packets.CustomMessageChannelPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.function.BiConsumer;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public class MessageChannel<T extends Serializable> {

	@Getter(AccessLevel.PROTECTED)
	private final String channel;

	private final Class<T> type;

	/**
	 * Listeners run in registration order. The same listener may be added more than once, and then
	 * it runs once per addition.
	 */
	private final ArrayList<BiConsumer<Server, T>> consumers = new ArrayList<>();

	@SuppressWarnings("unchecked")
	protected void handelPacket(PacketContainer packetContainer) {
		if (packetContainer.getPacketType() == PacketType.CUSTOM_MESSAGE_CHANNEL) {
			CustomMessageChannelPacket packet = (CustomMessageChannelPacket) packetContainer.getPacket();
			if (packet.getMessageChannel().equals(channel)) {
				Object received;
				try {
					// Uses the message type's class loader so that classes from the code that
					// declared the channel resolve.
					received = SafeObjectInput.read(packet.getObjectBytes(), type.getClassLoader());
				} catch (IOException | ClassNotFoundException e) {
					System.err.println("[tordaLor] Dropped a message on channel " + channel + " from "
							+ packet.getSourceServerName() + ": " + e.getMessage());
					return;
				}
				if (!type.isInstance(received)) {
					System.err.println("[tordaLor] Dropped a message on channel " + channel + " from "
							+ packet.getSourceServerName() + ": expected " + type.getName());
					return;
				}
				T message = type.cast(received);
				// If the source server is not in the API's cache, the message is dropped without
				// logging.
				TordaLorApi.getInstance().getCachedServer(packet.getSourceServerName()).ifPresent(server ->
						consumers.forEach(consumer -> consumer.accept(server, message)));
			}
		}
	}

	public void sendMessage(@NonNull T object, @NonNull Server... servers) {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
			 ObjectOutputStream objectOutputStream = new ObjectOutputStream(bos)) {
			objectOutputStream.writeObject(object);
			objectOutputStream.flush();
			// The object is serialized once and the same bytes go to every target; with no servers
			// given, nothing is sent.
			byte[] bytes = bos.toByteArray();
			for (Server server : servers) {
				CustomMessageChannelPacket packet = new CustomMessageChannelPacket(server.getName(),
						TordaLorApi.getInstance().getServerName(), channel, bytes);
				PacketContainer packetContainer = new PacketContainer(
						PacketType.CUSTOM_MESSAGE_CHANNEL, packet);
				TordaLorApi.getInstance().getChannel().writeAndFlush(packetContainer);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void addListener(BiConsumer<Server, T> consumer) {
		consumers.add(consumer);
	}

	/**
	 * Removes only the first registration equal to the given listener.
	 */
	public void removeListeners(BiConsumer<Server, T> consumer) {
		consumers.remove(consumer);
	}

	public void clearListeners() {
		consumers.clear();
	}

}
