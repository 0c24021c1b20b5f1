package de.tordalor.core.network.packets.types;

import java.io.Serializable;

/**
 * Base for everything that travels the wire. Types sent over the network need to be serializable.
 */
public interface Packet extends Serializable {
}
