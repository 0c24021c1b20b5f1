/*
 * Holds a server group's settings and derives its template folders from the name. FieldDefaults
 * makes every field private, and the class-level Getter exposes them all. Name, type, staticServer
 * and wrapper have no setter, so they stay fixed after construction. Equality and hashing cover
 * only a subset of the fields.
 */
package de.tordalor.core.server;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.jetbrains.annotations.Nullable;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
public class ServerGroup implements Serializable {

    /**
     * Lombok NonNull on the constructor parameter inserts a null check, so construction fails on a
     * null name.
     */
    @NonNull
    String name;
    @NonNull
    ServerType type;
    @Setter
    int memory;
    boolean staticServer;
    /**
     * May be null; the constructor stores it without a check.
     */
    @Nullable String wrapper;
    @Setter
    int minServers;
    @Setter
    boolean fallback;
    @Setter
    boolean removeOldLogs;
    /**
     * Lombok NonNull makes the generated setter reject null as well.
     */
    @Setter
    @NonNull
    String javaArguments;
    @Setter
    int maxPlayers;
    /**
     * Unlike javaArguments it has no NonNull, so null is accepted.
     */
    @Setter @Getter String javaCommand;
    /**
     * Not a constructor parameter, so it stays false until set.
     */
    @Setter
    boolean customJar;

    public ServerGroup(@NonNull String name, @NonNull ServerType type, int memory, boolean staticServer,
            @Nullable String wrapper, int minServers, boolean fallback, boolean removeOldLogs,
            @NonNull String javaArguments, int maxPlayers, String javaCommand) {
        this.name = name;
        this.type = type;
        this.memory = memory;
        this.staticServer = staticServer;
        this.wrapper = wrapper;
        this.minServers = minServers;
        this.fallback = fallback;
        this.removeOldLogs = removeOldLogs;
        this.javaArguments = javaArguments;
        this.maxPlayers = maxPlayers;
        this.javaCommand = javaCommand;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerGroup that = (ServerGroup) o;
        // Ignores javaArguments, maxPlayers, javaCommand, customJar and wrapper, so groups
        // differing only in those compare equal.
        return memory == that.memory && staticServer == that.staticServer && minServers == that.minServers && fallback == that.fallback && removeOldLogs == that.removeOldLogs && name.equals(that.name) && type == that.type;
    }

    /**
     * Resolved against the working directory; a group named lobby gives templates/lobby.
     */
    public File getTemplateFolder() {
        return new File("templates", name);
    }

    public File getDefaultTemplateFolder() {
        return new File(getTemplateFolder(), "default");
    }

    @Override
    public int hashCode() {
        // Only fields that equals compares, so equal groups get equal hashes.
        return Objects.hash(name, type, memory, staticServer, minServers, fallback);
    }
}
