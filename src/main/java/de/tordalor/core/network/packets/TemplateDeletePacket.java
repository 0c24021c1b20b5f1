/*
 * Describes a template deletion as an optional template name, a list of paths and an optional set
 * of template names to keep.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.Packet;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jetbrains.annotations.Nullable;

@Getter
@AllArgsConstructor
public class TemplateDeletePacket implements Packet {

	/**
	 * Nullable marks null as an accepted value here and on keepTemplates, so readers must check
	 * before use.
	 */
	@Nullable
	private String template;
	private List<String> paths;
	@Nullable
	private Set<String> keepTemplates;

}
