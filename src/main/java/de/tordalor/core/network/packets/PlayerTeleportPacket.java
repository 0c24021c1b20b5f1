/*
 * Describes moving a player, by UUID, to a ServerLocation on a named target server.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.api.ServerLocation;
import de.tordalor.core.network.packets.types.WrapperToSpecific;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

@Getter
@AllArgsConstructor
public class PlayerTeleportPacket implements WrapperToSpecific {

	private UUID uuid;
	/**
	 * Lombok's NonNull makes the generated constructor throw NullPointerException when this
	 * argument is null.
	 */
	@NonNull
	private String targetServerName;
	private ServerLocation serverLocation;
	/**
	 * This is the only field with a setter, so it is the only value that can change after
	 * construction.
	 */
	@Setter
	private long bufferTime;

}
