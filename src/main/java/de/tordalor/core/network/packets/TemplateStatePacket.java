/*
 * Carries template state as nested maps, where each outer String key leads to an inner map from
 * String keys to TemplateFile entries.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.Packet;
import de.tordalor.core.server.template.TemplateFile;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TemplateStatePacket implements Packet {

	private Map<String, Map<String, TemplateFile>> templates;

}
