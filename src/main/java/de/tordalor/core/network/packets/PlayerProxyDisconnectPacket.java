/*
 * Carries only a player's UUID; Lombok builds its getter and a one-argument constructor.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.ServerToMasterPacket;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class PlayerProxyDisconnectPacket implements ServerToMasterPacket {

	private UUID uuid;

}
