/*
 * Describes a server to register with a proxy by name, address and port, plus a fallback flag.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.WrapperToProxyPacket;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ProxyAddServerPacket implements WrapperToProxyPacket {

    private String name;
    private String address;
    private int port;
    boolean isFallback;

}
