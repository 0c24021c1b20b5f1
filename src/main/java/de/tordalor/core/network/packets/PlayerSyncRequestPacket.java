package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.WrapperToSpecific;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Requests a player sync on the server
 * with the name given in this packet.
 */
@AllArgsConstructor
@Getter
public class PlayerSyncRequestPacket implements WrapperToSpecific {

	/**
	 * Routing uses this name to pick the server that runs the sync.
	 */
	private String targetServerName;

}
