package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.Packet;

/**
 * Requests a {@link TemplateStatePacket}.
 */
public class TemplateStateRequestPacket implements Packet {

}
