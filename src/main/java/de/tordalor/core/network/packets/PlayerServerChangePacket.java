package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.ServerToMasterPacket;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Informs the master that a player changed to a new server.
 */
@Getter
@AllArgsConstructor
public class PlayerServerChangePacket implements ServerToMasterPacket {
    /**
     * Together with server, names the player and the server they moved to.
     */
    private UUID uuid;
    private String server;
}
