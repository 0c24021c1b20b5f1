/*
 * Serializable snapshot of a player on the network: name, UUID, current server, proxy, login time
 * and a list of keyed byte-array data entries. setData and removeData change the local list and
 * report the change through the API. updateData applies incoming changes without reporting them,
 * and update refreshes server and login. The other methods send requests through the API, keyed by
 * the player's UUID string, and return futures for the answer.
 */
package de.tordalor.core.api;

import de.tordalor.core.network.PacketType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import lombok.Getter;
import lombok.NonNull;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Getter
public class Player implements Serializable {

	@NonNull
	private final String name;

	@NotNull
	private final UUID uuid;

	@NonNull
	private Server server;

	@NonNull
	private final Server proxyServer;

	private long login;

	private final ArrayList<PlayerDatabaseData> data;

	/**
	 * RETAIN_CLASS_REFERENCE is required for getCallerClass, which otherwise throws
	 * UnsupportedOperationException.
	 */
	private static final StackWalker CALLER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	public Player(@NonNull String name, @NotNull UUID uuid, @NonNull Server server, @NonNull Server proxyServer, long login, ArrayList<PlayerDatabaseData> data) {
		this.name = name;
		this.uuid = uuid;
		this.server = server;
		this.proxyServer = proxyServer;
		this.login = login;
		// The list is stored as given, so the caller's list and this player share the same
		// entries.
		this.data = data;
	}

	/**
	 * Only server and login are taken over; name, UUID, proxy and data entries stay as they were.
	 */
	protected void update(@NonNull Player player, @NonNull Server server) {
		this.server = server;
		this.login = player.getLogin();
	}

	@SuppressWarnings("unchecked")
	public <T extends Serializable> Optional<T> getData(String key) {
		// Deserialize with the calling plugin's class loader so its own classes resolve
		ClassLoader caller = CALLER.getCallerClass().getClassLoader();
		// With several entries for the same key, any one of them may be read. A failed read maps
		// to null, so the result is empty, just as when the key is absent.
		return data.stream()
				.filter(playerDatabaseData -> playerDatabaseData.getKey().equals(key))
				.findAny()
				.map(playerDatabaseData -> {
					try {
						// The cast is erased to Serializable, so a stored value of another type
						// passes here and fails with a ClassCastException where the caller uses
						// it.
						return (T) SafeObjectInput.read(playerDatabaseData.getValue(), caller);
					} catch (IOException | ClassNotFoundException | ClassCastException e) {
						System.err.println("[tordaLor] Could not read the player data " + key + " of " + name + ": "
								+ e.getMessage());
						return null;
					}
				});
	}

	public <T extends Serializable> boolean setData(@NonNull String key, @NonNull T value) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(value);
			byte[] bytes = baos.toByteArray();
			// The local entry is changed before the update is sent. If sending throws, false is
			// returned but the local change stays.
			data.stream()
					.filter(playerDatabaseData -> playerDatabaseData.getKey().equals(key))
					.findAny()
					.ifPresentOrElse(playerDatabaseData -> playerDatabaseData.setValue(bytes),
							() -> data.add(new PlayerDatabaseData(uuid, key, bytes)));
			TordaLorApi.getInstance().sendPlayerDataUpdate(this, key, bytes);
			return true;
		} catch (Exception e) {
			System.out.println("Could not serialize data");
			e.printStackTrace();
		}
		return false;
	}

	public boolean hasData(String key) {
		return data.stream()
				.anyMatch(playerDatabaseData -> playerDatabaseData.getKey().equals(key));
	}

	public void removeData(String key) {
		data.removeIf(playerDatabaseData -> playerDatabaseData.getKey().equals(key));
		// A null value in the update signals removal, matching how updateData treats null.
		TordaLorApi.getInstance().sendPlayerDataUpdate(this, key, null);
	}

	/**
	 * Applies a change that arrived from elsewhere: null deletes every entry with the key;
	 * otherwise one found entry is overwritten, or a new one is added. Nothing is sent back.
	 */
	protected void updateData(String key, byte[] data) {
		if (data == null) {
			this.data.removeIf(playerDatabaseData -> playerDatabaseData.getKey().equals(key));
			return;
		}
		this.data.stream()
				.filter(playerDatabaseData -> playerDatabaseData.getKey().equals(key))
				.findAny()
				.ifPresentOrElse(playerDatabaseData -> playerDatabaseData.setValue(data),
						() -> this.data.add(new PlayerDatabaseData(uuid, key, data)));
	}

	public CompletableFuture<Boolean> kick(@Nullable String message) {
		// A null message is sent as an empty string, since the request carries plain strings.
		return TordaLorApi.getInstance().createRequest(PacketType.API_KICK_PLAYER, new String[]{uuid.toString(),
				message == null ? "" : message});
	}

	public CompletableFuture<Boolean> sendMessage(@Nullable String message) {
		return sendMessage(message == null ? Component.empty() : Component.text(message));
	}

	public CompletableFuture<Boolean> sendMessage(@Nullable Component message) {
		return TordaLorApi.getInstance().createRequest(PacketType.API_SEND_MESSAGE_TO_PLAYER,
				new String[]{uuid.toString(), GsonComponentSerializer.gson().serialize(message == null ? Component.empty() : message)});
	}

	public CompletableFuture<Boolean> connect(@NonNull Server server) {
		return TordaLorApi.getInstance().createRequest(PacketType.API_PLAYER_CHANGE_SERVER, new String[]{uuid.toString(),
				server.getName()});
	}

	public CompletableFuture<Boolean> connect(@NonNull String serverName) {
		return TordaLorApi.getInstance().createRequest(PacketType.API_PLAYER_CHANGE_SERVER, new String[]{uuid.toString(),
                serverName});
	}

	public CompletableFuture<Boolean> connectToFallbackServer() {
		// Sends null in place of a server name.
		return TordaLorApi.getInstance().createRequest(PacketType.API_PLAYER_CHANGE_SERVER, new String[]{uuid.toString(),
                null});
	}

	public CompletableFuture<Boolean> connectAndTeleport(@NonNull Server server, @NonNull ServerLocation serverLocation) {
		return TordaLorApi.getInstance().createRequest(PacketType.API_PLAYER_CHANGE_SERVER_AND_TELEPORT,
				new Serializable[]{uuid.toString(), server.getName(), serverLocation});
	}

	public CompletableFuture<Boolean> connectAndTeleport(@NonNull String serverName, @NonNull ServerLocation serverLocation) {
		return TordaLorApi.getInstance().createRequest(PacketType.API_PLAYER_CHANGE_SERVER_AND_TELEPORT,
				new Serializable[]{uuid.toString(), serverName, serverLocation});
	}

	public CompletableFuture<Boolean> teleport(ServerLocation serverLocation) {
		return TordaLorApi.getInstance().createRequest(PacketType.API_PLAYER_TELEPORT,
				new Serializable[]{uuid.toString(), serverLocation});
	}

	/**
	 * The future's type comes from the generic createRequest and is inferred here as
	 * ServerLocation.
	 */
	public CompletableFuture<ServerLocation> getLocation() {
		return TordaLorApi.getInstance().createRequest(PacketType.API_REQUEST_GET_PLAYER_LOCATION,
				new String[]{uuid.toString()});
	}

}
