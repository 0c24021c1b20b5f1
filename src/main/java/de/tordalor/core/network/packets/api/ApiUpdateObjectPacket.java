/*
 * Pairs a target server and a name with an untyped object; it implements Serializable directly,
 * not Packet.
 */
package de.tordalor.core.network.packets.api;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class ApiUpdateObjectPacket implements Serializable {

    @Getter
    private String targetServer;

    @Getter
    private String name;
    @Getter
    private Object object;

}
