/*
 * Marks WrapperTo packets that name a single destination through getTargetServerName.
 */
package de.tordalor.core.network.packets.types;

public interface WrapperToSpecific extends WrapperTo {
    String getTargetServerName();
}
