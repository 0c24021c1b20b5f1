/*
 * Marker interface with no methods that refines WrapperTo into its own category.
 */
package de.tordalor.core.network.packets.types;

public interface WrapperToProxyPacket extends WrapperTo {
}
