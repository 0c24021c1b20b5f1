/*
 * Reports CPU usage as a double, used, free and total memory as longs, and a list of JavaRuntime
 * entries, all set through the generated constructor.
 */
package de.tordalor.core.network.packets;

import de.tordalor.core.network.packets.types.Packet;
import de.tordalor.core.server.runtime.JavaRuntime;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class WrapperInfoPacket implements Packet {

	private double cpuUsage;
	private long usedMemory;
	private long freeMemory;
	private long totalMemory;
	private List<JavaRuntime> javaRuntimes;

}
