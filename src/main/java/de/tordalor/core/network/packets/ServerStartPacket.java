/*
 * Bundles a server's name, ServerGroup, port, UUID key, maintenance flag and ProxyForwarding
 * setting; the generated constructor takes them in this order, so reordering the fields changes
 * every caller.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.Packet;
import de.tordalor.core.server.ProxyForwarding;
import de.tordalor.core.server.ServerGroup;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ServerStartPacket implements Packet {

	private String name;
	private ServerGroup serverGroup;
	private int port;
	private UUID key;
	private boolean maintenance;
	private ProxyForwarding forwarding;

}
