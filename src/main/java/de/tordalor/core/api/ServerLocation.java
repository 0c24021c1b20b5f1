package de.tordalor.core.api;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

/**
 * A place on a game server: the world's name, the coordinates and the view direction.
 */
@Getter
@AllArgsConstructor
public class ServerLocation implements Serializable {

    @NonNull private final String worldName;
    private final double x, y, z;
    private final float yaw, pitch;

}
