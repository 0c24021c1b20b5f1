/*
 * Announces a server by name together with a token string; both fields are fixed at construction.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.Packet;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ServerOnlinePacket implements Packet {

	private String name;
	private String token;

}
