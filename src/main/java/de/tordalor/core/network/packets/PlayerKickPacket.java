/*
 * Names a player by UUID, a target server and the message text for the kick; there are no setters
 * after construction.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.WrapperToSpecific;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PlayerKickPacket implements WrapperToSpecific {

	private UUID uuid;
	private String targetServerName;
	private String message;

}
