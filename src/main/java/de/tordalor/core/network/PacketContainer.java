/*
 * Serializable envelope that pairs a PacketType with an untyped payload; Lombok generates the
 * constructor and getters.
 */
package de.tordalor.core.network;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class PacketContainer implements Serializable {
  private PacketType packetType;
  private Object packet;
}
