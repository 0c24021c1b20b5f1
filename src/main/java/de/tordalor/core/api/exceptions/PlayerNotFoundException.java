/*
 * Reports a player that could not be found by name or by UUID. Only the field matching the
 * constructor used is set while the other stays null, and the message names the looked-up value;
 * Lombok rejects a null argument.
 */
package de.tordalor.core.api.exceptions;

import java.util.UUID;

import lombok.Getter;
import lombok.NonNull;

import org.jetbrains.annotations.Nullable;

@Getter
public class PlayerNotFoundException extends CloudException {

    @Nullable
    private String playerName = null;
    @Nullable
    private UUID playerUUID = null;

    public PlayerNotFoundException(@NonNull String playerName) {
        super("Cant find Player with name: " + playerName);
        this.playerName = playerName;
    }

    public PlayerNotFoundException(@NonNull UUID playerUUID) {
        super("Cant find Player with uuid: " + playerUUID);
        this.playerUUID = playerUUID;
    }
}
