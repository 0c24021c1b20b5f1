/*
 * Keeps a registry of message channels keyed by name. Registering creates the channel, and
 * registering a name that is already taken throws instead of replacing the existing channel.
 * Lookups and removals throw when the name is absent.
 */
package de.tordalor.core.api;

import de.tordalor.core.api.exceptions.MessageChannelAlreadyRegisteredException;
import de.tordalor.core.api.exceptions.MessageChannelNotRegisteredException;

import java.io.Serializable;
import java.util.HashMap;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class MessageChannelManager {

	@Getter(AccessLevel.PROTECTED)
	private final HashMap<String, MessageChannel<?>> messageChannels = new HashMap<>();

	public <T extends Serializable> MessageChannel<T> registerMessageChannel(@NonNull String channel,
														@NonNull Class<T> type) {
		if (messageChannels.containsKey(channel)) {
			throw new MessageChannelAlreadyRegisteredException(channel);
		}
		MessageChannel<T> messageChannel = new MessageChannel<>(channel, type);
		messageChannels.put(channel, messageChannel);
		return messageChannel;
	}

	/**
	 * The cast is unchecked: nothing compares T with the type given at registration. A wrong T
	 * therefore shows up as a ClassCastException only when listeners receive messages.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Serializable> MessageChannel<T> getMessageChannel(@NonNull String channel) {
		if (!messageChannels.containsKey(channel)) {
			throw new MessageChannelNotRegisteredException(channel);
		}
		return (MessageChannel<T>) messageChannels.get(channel);
	}

	public void unregisterMessageChannel(@NonNull String channel) {
		if (!messageChannels.containsKey(channel)) {
			throw new MessageChannelNotRegisteredException(channel);
		}
		messageChannels.remove(channel);
	}

	/**
	 * Looks the channel up by its name only, so whatever channel is registered under that name is
	 * removed.
	 */
	public void unregisterMessageChannel(@NonNull MessageChannel<?> messageChannel) {
		String channel = messageChannel.getChannel();
		if (!messageChannels.containsKey(channel)) {
			throw new MessageChannelNotRegisteredException(channel);
		}
		messageChannels.remove(channel);
	}

}
