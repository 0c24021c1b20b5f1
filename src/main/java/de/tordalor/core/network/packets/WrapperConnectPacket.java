/*
 * Sends an authKey along with a list of RunningServer entries, each holding a server's name, UUID
 * key, group name, port and online flag.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.Packet;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class WrapperConnectPacket implements Packet {

	private UUID authKey;
	private List<RunningServer> servers;

	/**
	 * Nested as a static class, so it can be created without an enclosing WrapperConnectPacket
	 * instance.
	 */
	@Getter
	@AllArgsConstructor
	public static class RunningServer {

		private String name;
		private UUID key;
		private String group;
		private int port;
		private boolean online;

	}

}
