/*
 * Identifies a server by name and key, names a template variant, and carries a requestId UUID, the
 * same kind of id TemplateUploadPacket holds.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.Packet;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ServerSaveTemplatePacket implements Packet {

	private String name;
	private UUID key;
	private String variant;
	private UUID requestId;

}
