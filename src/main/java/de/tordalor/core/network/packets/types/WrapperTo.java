/*
 * Marker Packet subtype with no methods, extended by three further marker interfaces.
 */
package de.tordalor.core.network.packets.types;

public interface WrapperTo extends Packet {
}
