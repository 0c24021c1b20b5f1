/*
 * Holds the network's chat and status texts as a map from MessageKey to a template string, and
 * supplies defaults for them. The map is a LinkedHashMap, so keys are iterated and written in the
 * order loadDefault adds them. Every default goes in through putIfAbsent. loadDefault can
 * therefore run after the map was filled from a file: it adds only the missing keys and leaves
 * edited texts alone. The class also implements Packet, so the same object can be used where a
 * packet is expected.
 */
package de.tordalor.core.config;

import de.tordalor.core.network.packets.types.Packet;

import java.util.LinkedHashMap;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * With fluent accessors Lombok names the getter messages() instead of getMessages(); it returns
 * the live map, so changes made through it change this config.
 */
@Accessors(fluent = true)
@Getter
public class PluginMessageConfig implements Packet {

    /**
     * The reference is final, but the map's contents can still be changed.
     */
    private final LinkedHashMap<MessageKey, String> messages;

    /**
     * Starts empty; there are no defaults until loadDefault is called.
     */
    public PluginMessageConfig() {
        this.messages = new LinkedHashMap<>();
    }

    /**
     * A second call adds nothing, and a key that already holds a custom text keeps it.
     */
    public void loadDefault() {
        // Each value is a raw template: style tags such as <gray> and <yellow>, line breaks
        // written as <newline>, and placeholders such as <name> or <memory>. Nothing in this class
        // replaces them.
        this.messages.putIfAbsent(MessageKey.GROUP_LIST_MESSAGE, "<gray>Group: <yellow><name><newline><gray>Type: <yellow><type><newline><gray>Wrapper: <yellow><wrapper><newline><gray>Memory: <yellow><memory>");
        this.messages.putIfAbsent(MessageKey.GROUP_INFO_MESSAGE, "<gray>Group: <yellow><name><newline><gray>Type: <yellow><type><newline><gray>Wrapper: <yellow><wrapper><newline><gray>Memory: <yellow><memory><newline><gray>Min servers: <yellow><min_servers><newline><gray>Java arguments: <yellow><java_args>");
        this.messages.putIfAbsent(MessageKey.GROUP_NOT_FOUND_MESSAGE, "<red>The ServerGroup <name> does not exist!");
        this.messages.putIfAbsent(MessageKey.GROUP_LOAD_FAILED_MESSAGE, "<red>Something went wrong while trying to load the serverGroups!");

        // The click tag wraps the server name, so the command it runs uses the same <server>
        // placeholder as the text it shows.
        this.messages.putIfAbsent(MessageKey.PLAYER_LIST_MESSAGE, "<gray>Name: <yellow><name><newline><gray>UUID: <yellow><uuid><newline><click:run_command:/server <server>><gray>Server: <yellow><server></click><newline><gray>Login: <yellow><login>");
        this.messages.putIfAbsent(MessageKey.NO_PLAYERS_ONLINE_MESSAGE, "<gray>There are currently no players online!");
        this.messages.putIfAbsent(MessageKey.PLAYER_LOAD_FAILED_MESSAGE, "<red>Something went wrong while trying to load the Players!");

        this.messages.putIfAbsent(MessageKey.PLAYER_NOT_FOUND, "<gray>The player <yellow><player></yellow> is not online!");
        this.messages.putIfAbsent(MessageKey.PLAYER_INFO_MESSAGE, "<gray>Name: <yellow><name><newline><gray>UUID: <yellow><uuid><newline><gray><click:run_command:/server <server>>Server: <yellow><server></click><newline><gray>Login: <yellow><login>");

        // Only the online notice carries a click action; the offline one shows the name without
        // /server.
        this.messages.putIfAbsent(MessageKey.PLAYER_NOTIFY_SERVER_ONLINE, "<gray>[<green>+</green>] <click:run_command:/server <server>><yellow><server></yellow></click>");
        this.messages.putIfAbsent(MessageKey.PLAYER_NOTIFY_SERVER_OFFLINE, "<gray>[<red>-</red>] <yellow><server></yellow>");

        this.messages.putIfAbsent(MessageKey.KICK_SERVER_MAINTENANCE, "<red>The server is currently in maintenance mode!");
        this.messages.putIfAbsent(MessageKey.KICK_NO_SERVER_FOUND, "<red>Could not find a free fallback server!");

        // The two MOTD values share their first line and differ only in the second.
        this.messages.putIfAbsent(MessageKey.MOTD, "<#09add3>A tordaLor network<newline><gray>Welcome!");
        this.messages.putIfAbsent(MessageKey.MAINTENANCE_MOTD, "<#09add3>A tordaLor network<newline><red>Maintenance, please come back later");

        this.messages.putIfAbsent(MessageKey.START_SERVER_MESSAGE, "<gray>Starting <yellow><amount></yellow> servers from group <yellow><group></yellow>.");
        // Key names spelled WILE are used exactly as written; a stored file must use the same
        // spelling.
        this.messages.putIfAbsent(MessageKey.ERROR_WILE_STARTING_SERVER_MESSAGE, "<red>Something went wrong while trying to start <yellow><amount></yellow> servers from group <yellow><group></yellow>!");
        this.messages.putIfAbsent(MessageKey.STOP_SERVER_MESSAGE, "<gray>Stopping server <yellow><server></yellow>.");
        this.messages.putIfAbsent(MessageKey.ERROR_WILE_STOPPING_SERVER_MESSAGE, "<red>Something went wrong while trying to stop server <yellow><server></yellow>.");
        this.messages.putIfAbsent(MessageKey.SERVER_NOT_FOUND_MESSAGE, "<red>Could not find server <yellow><server></yellow>.");
        this.messages.putIfAbsent(MessageKey.SERVER_EXECUTE_COMMAND_MESSAGE, "<gray>Executing command <yellow><command></yellow> on server <yellow><server></yellow>.");
        this.messages.putIfAbsent(MessageKey.ERROR_WILE_SERVER_EXECUTING_COMMAND_MESSAGE, "<red>Something went wrong while trying to execute command <yellow><command></yellow> on server <yellow><server></yellow>.");
        this.messages.putIfAbsent(MessageKey.SERVER_LIST_MESSAGE, "<gray>Server: <yellow><name><newline><gray>Group: <yellow><group><newline><gray>Wrapper: <yellow><wrapper><newline><gray>Port: <yellow><port><newline><gray>State: <yellow><state>");
        this.messages.putIfAbsent(MessageKey.ERROR_WILE_LOADING_SERVER_MESSAGE, "<red>Something went wrong while trying to load the servers!");

        // The wrapper list text and the wrapper info text are identical.
        this.messages.putIfAbsent(MessageKey.WRAPPER_LIST_MESSAGE, "<gray>Wrapper: <yellow><name><newline><gray>Online: <yellow><online></yellow><newline><gray>CPU: <yellow><cpu></yellow><newline><gray>Used Memory: <yellow><used_memory></yellow><newline><gray>Free Memory: <yellow><free_memory></yellow><newline><gray>Total Memory: <yellow><total_memory></yellow>");
        this.messages.putIfAbsent(MessageKey.NO_WRAPPER_FOUND_MESSAGE, "<red>Could not find any wrappers.");
        this.messages.putIfAbsent(MessageKey.ERROR_WILE_LOADING_WRAPPER_MESSAGE, "<red>Could not find wrapper <yellow><wrapper></yellow>!");
        this.messages.putIfAbsent(MessageKey.WRAPPER_INFO_MESSAGE, "<gray>Wrapper: <yellow><name><newline><gray>Online: <yellow><online></yellow><newline><gray>CPU: <yellow><cpu></yellow><newline><gray>Used Memory: <yellow><used_memory></yellow><newline><gray>Free Memory: <yellow><free_memory></yellow><newline><gray>Total Memory: <yellow><total_memory></yellow>");
        this.messages.putIfAbsent(MessageKey.STOP_WRAPPER_MESSAGE, "<gray>Stopping wrapper <yellow><wrapper></yellow>.");
    }
}
