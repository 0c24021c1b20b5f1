package de.tordalor.core.server.runtime;

import java.io.Serializable;

import lombok.Generated;
import lombok.NonNull;

/**
 * A Java installation that a server on this machine can be started with, discovered from the running {@code java.home}, the
 * {@code JAVA_HOME} variable, a {@code java} on the {@code PATH}, the usual JDK installation folders as well as extra
 * configured folders.
 *
 * @param executable path of the {@code java} executable
 * @param version the full version string, for example {@code 21.0.1}
 * @param major the major version, for example {@code 21}
 * @param vendor the implementor, can be empty
 */
public record JavaRuntime(@NonNull String executable, @NonNull String version, int major, @NonNull String vendor) implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The major version out of a full version string: {@code 21.0.1} to {@code 21}, {@code 1.8.0_402} to {@code 8}, an
     * unreadable prefix to {@code 0}.
     */
    public static int majorOf(String version) {
        String[] parts = version.trim().split("[._+-]");
        try {
            // An empty or non-numeric first part throws and maps to 0, which the scanner treats as
            // unusable.
            int first = Integer.parseInt(parts[0]);
            //the Java 8 versioning scheme numbers the feature release second, "1.8.0_402" is Java 8
            return first == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : first;
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /** This runtime as shown to the user, with the full version and the vendor if known. */
    public String displayName() {
        // A blank vendor, as from a version read by running the executable, leaves the parentheses
        // out.
        return "Java " + version + (vendor.isBlank() ? "" : " (" + vendor + ")");
    }
}
