/*
 * Registers one object full of annotated handlers that record each call. The tests then check
 * several rules: how input lines pick a pattern and convert their arguments, what happens to lines
 * that are too short or too long, what completion offers for a partial line, and how a module's
 * registrations are removed together.
 */
package de.tordalor.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tordalor.core.api.module.CloudModule;
import de.tordalor.core.server.ServerType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CommandRegistryTest {

    /**
     * Built by the ObjectParser below, not by any built-in conversion.
     */
    record Group(String name) {
    }

    static class ServerCommands {
        final List<String> calls = new ArrayList<>();

        @CommandMethod("server list")
        void list() {
            calls.add("list");
        }

        @CommandMethod("server <name>")
        @CommandDescription("shows a server")
        void info(@Argument(value = "name", suggestions = "servers") String name) {
            calls.add("info " + name);
        }

        @CommandMethod("server start <group> <amount> <static>")
        void start(@Argument("group") Group group, @Argument("amount") int amount, @Argument("static") boolean isStatic) {
            calls.add("start " + group.name() + " " + amount + " " + isStatic);
        }

        @CommandMethod("player <uuid> <type>")
        void player(@Argument("uuid") UUID uuid, @Argument("type") ServerType type) {
            calls.add(uuid + " " + type);
        }

        @CommandMethod("say <message>")
        void say(@Argument(value = "message", greedy = true) String message) {
            calls.add("say " + message);
        }

        @CommandMethod("group create <name>")
        void create(@Argument("name") String name) {
            calls.add("create " + name);
        }

        @CommandMethod("stop")
        void stop() {
            calls.add("stop");
        }

        @CommandMethod("stop <server>")
        void stopServer(@Argument("server") String server) {
            calls.add("stop " + server);
        }

        @Suggestion("servers")
        List<String> servers() {
            return List.of("Lobby-1", "Lobby-2");
        }

        @ObjectParser(Group.class)
        Group group(String name) {
            // Uppercases the name, so "lobby" arrives as Group LOBBY and shows the parser really
            // ran.
            return new Group(name.toUpperCase());
        }

        @CommandPreProcessor
        String alias(String input) {
            // Runs before matching: "sv Lobby-1" becomes "server Lobby-1", which matches "server
            // <name>".
            return input.startsWith("sv ") ? "server " + input.substring(3) : input;
        }
    }

    static class TestModule extends CloudModule {
        @Override
        public void onEnable() {
        }

        @Override
        public void onDisable() {
        }

        @Override
        public void onReload() {
        }
    }

    @Test
    void commandsRunWithTypedArgumentsAndSuggestions() {
        CommandRegistry registry = new CommandRegistry();
        ServerCommands commands = new ServerCommands();
        registry.addCommand(commands);
        UUID uuid = UUID.randomUUID();

        // The words are converted to their parameter types: "lobby" goes through the parser, "2"
        // becomes the int 2 and "true" the boolean true.
        registry.executeCommand("server start lobby 2 true");
        // "proxy" in lower case still becomes ServerType.PROXY.
        registry.executeCommand("player " + uuid + " proxy");
        // A greedy argument takes the rest of the line as typed, double space included.
        registry.executeCommand("say hello  to all");
        registry.executeCommand("sv Lobby-1");
        // An unmatched line runs nothing and throws nothing.
        registry.executeCommand("unknown command");
        assertEquals(List.of("start LOBBY 2 true", uuid + " PROXY", "say hello  to all", "info Lobby-1"), commands.calls);

        assertEquals(List.of("Lobby-1", "Lobby-2"), registry.getFieldSuggestions("servers"));
        // "st" can fill the <name> argument and is a prefix of start, but not of list, so "server
        // list" is left out.
        assertEquals(List.of("server <name>", "server start <group> <amount> <static>"),
            registry.getCommandsWithInput("server st").stream().map(CommandMethodPair::getPattern).toList());
    }

    @Test
    void theMostSpecificPatternWinsAndLiteralWordsStillCount() {
        CommandRegistry registry = new CommandRegistry();
        ServerCommands commands = new ServerCommands();
        registry.addCommand(commands);

        // This line also fits "server <name>", but the literal pattern wins, so "list" is
        // recorded, not "info list".
        registry.executeCommand("server list");
        registry.executeCommand("stop");
        registry.executeCommand("stop Lobby-1");
        // One word too many for "group create <name>", since its argument is not greedy.
        registry.executeCommand("group create Lobby extra words");
        // a greedy pattern still needs its literal words: "group create …" is no "say …", so nothing runs
        assertEquals(List.of("list", "stop", "stop Lobby-1"), commands.calls);
    }

    @Test
    void aLineShorterThanItsPatternRunsNothing() {
        CommandRegistry registry = new CommandRegistry();
        ServerCommands commands = new ServerCommands();
        registry.addCommand(commands);

        // "server" lacks the literal word of "server list", "group create" the argument of "group create <name>"
        registry.executeCommand("server");
        // Both lines are one word short of their patterns.
        registry.executeCommand("group create");
        assertEquals(List.of(), commands.calls);
    }

    @Test
    void aFinishedWordIsNotMatchedAgainAfterATrailingSpace() {
        CommandRegistry registry = new CommandRegistry();
        registry.addCommand(new Object() {
            @CommandMethod("server list")
            void list() {
            }

            @CommandMethod("servers info")
            void info() {
            }
        });
        // After the space, "server" counts as a finished word, so "servers info" no longer matches
        // it as a prefix.
        assertEquals(List.of("server list"),
            registry.getCommandsWithInput("server ").stream().map(CommandMethodPair::getPattern).toList());
    }

    @Test
    void aModulesCommandsAreRemovedTogether() {
        CommandRegistry registry = new CommandRegistry();
        CommandManager manager = registry.getCommandManager();
        CloudModule module = new TestModule();
        ServerCommands commands = new ServerCommands();
        // Everything found on commands is recorded under module, including suggestions,
        // preprocessors and object parsers.
        manager.registerCommands(module, commands);

        manager.unregisterAllCommands(module);

        assertTrue(registry.getCommands().isEmpty());
        assertTrue(registry.getSuggestions().isEmpty() && registry.getCommandPreprocessors().isEmpty());
        // The Group entry remains as an empty list instead of being removed, so get does not
        // return null.
        assertTrue(registry.getObjectParsers().get(Group.class).isEmpty());
        assertTrue(manager.getRegisteredCommands().get(module).isEmpty());
    }
}
