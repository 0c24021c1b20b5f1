/*
 * Reports a port number for the server identified by its name and UUID key.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.Packet;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ServerPortInUsePacket implements Packet {

	private String name;
	private UUID key;
	private int port;

}
