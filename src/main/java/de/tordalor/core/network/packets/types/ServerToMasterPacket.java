/*
 * Marker interface with no methods tagging a Packet subtype, implemented by ApiResponsePacket.
 */
package de.tordalor.core.network.packets.types;

public interface ServerToMasterPacket extends Packet {
}
