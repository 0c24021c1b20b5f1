/*
 * Identifies the server to stop by both its name and its UUID key.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.Packet;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ServerStopPacket implements Packet {

	private String name;
	private UUID key;

}
