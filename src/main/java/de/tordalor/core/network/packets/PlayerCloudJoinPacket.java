/*
 * Records a player's name, UUID, a long login value, and the server and proxy names; every field
 * is set once through the generated constructor.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.ServerToMasterPacket;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class PlayerCloudJoinPacket implements ServerToMasterPacket {

	private String name;
	private UUID uuid;
	private long login;
	private String serverName;
	private String proxyServerName;

}
