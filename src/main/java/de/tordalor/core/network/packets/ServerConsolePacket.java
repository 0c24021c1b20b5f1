/*
 * Carries one console message from a named server together with a long messageTime value.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.Packet;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ServerConsolePacket implements Packet {

    private String serverName;
    private String message;
    private long messageTime;

}
