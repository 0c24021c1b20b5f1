package de.tordalor.core.server;

import java.util.EnumSet;
import java.util.Set;

/**
 * Server lifecycle states and the transitions allowed between them.
 */
public enum ServerLifecycle {

    WAITING,
    STARTING,
    ONLINE,
    STOPPING,
    STOPPED;

    /**
     * Allowed transitions: WAITING to STARTING or STOPPED; STARTING to ONLINE, STOPPING, or back
     * to WAITING; ONLINE only to STOPPING; STOPPING to WAITING or STOPPED. STOPPED is final.
     */
    private Set<ServerLifecycle> next() {
        return switch (this) {
            case WAITING -> EnumSet.of(STARTING, STOPPED);
            case STARTING -> EnumSet.of(ONLINE, STOPPING, WAITING);
            case ONLINE -> EnumSet.of(STOPPING);
            case STOPPING -> EnumSet.of(WAITING, STOPPED);
            case STOPPED -> EnumSet.noneOf(ServerLifecycle.class);
        };
    }

    /** Whether a server that is in this state may move into next. */
    public boolean canBecome(ServerLifecycle next) {
        // Moving into the current state is never allowed, because no state lists itself.
        return next().contains(next);
    }

    /** Whether the server is starting or online. */
    public boolean isActive() {
        return this == STARTING || this == ONLINE;
    }
}
