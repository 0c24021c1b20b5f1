/*
 * Carries an opaque byte payload on a named message channel from a source to a target server;
 * Lombok generates getters and a constructor taking the fields in declared order.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.ServerToMasterPacket;
import de.tordalor.core.network.packets.types.WrapperToSpecific;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CustomMessageChannelPacket implements WrapperToSpecific, ServerToMasterPacket {

	private String targetServerName;
	private String sourceServerName;
	private String messageChannel;
	private byte[] objectBytes;

}
