/*
 * Pairs a ServerGroup with the ServerJar to install for it; Lombok supplies getters and an
 * all-field constructor but no setters.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.Packet;
import de.tordalor.core.server.ServerGroup;
import de.tordalor.core.server.files.ServerJar;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class InstallServerJarPacket implements Packet {

	private ServerGroup serverGroup;
	private ServerJar serverJar;

}
