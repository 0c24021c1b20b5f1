/*
 * Carries one chunk of an upload tied to a requestId, with a chunk index, a last flag, the data
 * bytes, a sha256 string and an error string.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.Packet;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TemplateUploadPacket implements Packet {

	private UUID requestId;
	private int chunk;
	private boolean last;
	private byte[] data;
	private String sha256;
	private String error;

}
