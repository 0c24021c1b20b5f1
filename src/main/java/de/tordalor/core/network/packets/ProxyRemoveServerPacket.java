/*
 * Identifies, by name alone, a server to remove from a proxy; it has a getter and a one-argument
 * constructor.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.WrapperToProxyPacket;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ProxyRemoveServerPacket implements WrapperToProxyPacket {

    private String name;

}
