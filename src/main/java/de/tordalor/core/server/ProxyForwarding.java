package de.tordalor.core.server;

import java.io.Serial;
import java.io.Serializable;

import lombok.NonNull;

/**
 * Player forwarding mode of a proxy group, together with the secret shared with its backend servers.
 */
public record ProxyForwarding(@NonNull ProxyForwarding.Mode mode, @NonNull String secret) implements Serializable {

    /**
     * Fixed, so serialized instances stay compatible while the record's fields don't change.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    // keeps the secret out of the string form
    @Override
    public String toString() {
        // Only the mode is printed, so logging this record never writes out the secret.
        return "ProxyForwarding[mode=" + mode + "]";
    }

    public enum Mode {
        MODERN,
        LEGACY
    }
}
