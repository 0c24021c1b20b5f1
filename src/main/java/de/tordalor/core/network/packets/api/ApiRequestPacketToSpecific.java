/*
 * Extends the request packet with a fixed target server name, which it exposes through
 * WrapperToSpecific's getTargetServerName.
 */
package de.tordalor.core.network.packets.api;

import de.tordalor.core.network.packets.types.WrapperToSpecific;

import lombok.Getter;

public class ApiRequestPacketToSpecific<T> extends ApiRequestPacket<T> implements WrapperToSpecific {

    @Getter
    private final String targetServer;

    public ApiRequestPacketToSpecific(int requestId, String server, T[] data, String targetServer) {
        super(requestId, server, data);
        this.targetServer = targetServer;
    }

    /**
     * Copies the id, server and data array reference from an existing request, so both packets
     * share one array.
     */
    public ApiRequestPacketToSpecific(ApiRequestPacket<T> request, String targetServer) {
        super(request.getRequestId(), request.getServer(), request.getData());
        this.targetServer = targetServer;
    }

    @Override
    public String getTargetServerName() {
        return targetServer;
    }
}
