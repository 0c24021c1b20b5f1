/*
 * Event carrying a received PacketContainer; every handler gets the same instance, so a canceled
 * flag set by one is visible to later ones.
 */
package de.tordalor.core.api.events.events;

import de.tordalor.core.api.events.Event;
import de.tordalor.core.network.PacketContainer;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PacketReceivedEvent extends Event {

    private boolean canceled;
    private final PacketContainer packetContainer;

    public PacketReceivedEvent(PacketContainer packetContainer) {
        this.packetContainer = packetContainer;
    }
}
