/*
 * Carries a numbered request from a named server with an array of arguments; only the server can
 * be reassigned afterwards.
 */
package de.tordalor.core.network.packets.api;

import de.tordalor.core.network.packets.types.Packet;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
public class ApiRequestPacket<T> implements Packet {

    @Getter
    private int requestId;
    @Getter
    @Setter
    private String server;
    @Getter
    private T[] data;

}
