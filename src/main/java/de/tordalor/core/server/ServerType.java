/*
 * Two server kinds; ServerManager hands proxies ports counted from 25565, all others from 25700.
 */
package de.tordalor.core.server;

import java.io.Serializable;

public enum ServerType implements Serializable {
    PROXY,
    SERVER;
}
