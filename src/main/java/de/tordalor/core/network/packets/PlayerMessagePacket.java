/*
 * Has the same shape as the kick packet: a player UUID, a target server name and message text,
 * with getters only.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.WrapperToSpecific;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class PlayerMessagePacket implements WrapperToSpecific {

	private UUID uuid;
	private String targetServerName;
	private String message;

}
