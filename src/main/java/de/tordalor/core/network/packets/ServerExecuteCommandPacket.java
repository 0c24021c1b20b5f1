/*
 * Pairs a server name with a command string for that server; no setters are generated.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.Packet;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ServerExecuteCommandPacket implements Packet {

    private String serverName;
    private String command;

}
