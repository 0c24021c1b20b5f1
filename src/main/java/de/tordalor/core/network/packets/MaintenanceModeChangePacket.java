/*
 * Holds a single boolean flag; the fluent accessor setting makes its getter value() rather than
 * isValue().
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.WrapperToProxyPacket;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Getter
@Accessors(fluent = true)
public class MaintenanceModeChangePacket implements WrapperToProxyPacket {

	private boolean value;

}
