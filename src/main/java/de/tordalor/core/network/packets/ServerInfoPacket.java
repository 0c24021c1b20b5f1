/*
 * Reports a named server's online flag, with its state held as a free-form string rather than a
 * typed value.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.Packet;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ServerInfoPacket implements Packet {

    private String serverName;
    private boolean isOnline;
    private String state;

}
