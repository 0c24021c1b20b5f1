/*
 * Moves one chunk of a template file as bytes in data; chunk and chunks place it among the parts,
 * and size and sha256 travel with each chunk.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.Packet;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TemplateFilePacket implements Packet {

	private String template;
	private String path;
	private long size;
	private String sha256;
	private int chunk;
	private int chunks;
	private byte[] data;

}
