/*
 * Carries a player UUID and a server name, and is typed as both a ServerToMasterPacket and a
 * WrapperToProxyPacket.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.ServerToMasterPacket;
import de.tordalor.core.network.packets.types.WrapperToProxyPacket;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class PlayerChangeServerPacket implements ServerToMasterPacket,WrapperToProxyPacket {

	private UUID uuid;
	private String serverName;

}
