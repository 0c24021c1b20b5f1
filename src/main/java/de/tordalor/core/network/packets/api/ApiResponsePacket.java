/*
 * Carries a requestId and the responding server's name with an untyped result object, tagged as a
 * ServerToMasterPacket.
 */
package de.tordalor.core.network.packets.api;

import de.tordalor.core.network.packets.types.ServerToMasterPacket;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class ApiResponsePacket implements Serializable, ServerToMasterPacket {

    @Getter
    private int requestId;
    @Getter
    private String server;

    @Getter
    private Object response;

}
