/*
 * Runs an interactive console whose commands the CommandRegistry finds on this object's annotated
 * methods. Creating a group asks three questions through a ConsoleAnimation and then writes a
 * ServerGroup as JSON into the groups folder. Showing a group reads that file back. groupNames is
 * the single list of known groups: it feeds the name blacklist, the existence check in info and
 * the Tab suggestions for the name argument.
 */
package de.tordalor.core.example;

import de.tordalor.core.command.Argument;
import de.tordalor.core.command.CommandDescription;
import de.tordalor.core.command.CommandMethod;
import de.tordalor.core.command.CommandRegistry;
import de.tordalor.core.command.Suggestion;
import de.tordalor.core.config.JsonConfiguration;
import de.tordalor.core.console.Console;
import de.tordalor.core.console.animation.ConsoleAnimation;
import de.tordalor.core.console.animation.questions.IntegerAnimationQuestion;
import de.tordalor.core.console.animation.questions.ServerTypeAnimationQuestion;
import de.tordalor.core.console.animation.questions.StringAnimationQuestionBlacklistNoBlanks;
import de.tordalor.core.server.ServerGroup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;

/**
 * A console built on the library: {@code group create} asks for a server group and saves it as
 * {@code groups/<name>.json}, {@code group info <name>} shows a saved one, {@code stop} ends it.
 */
@AllArgsConstructor
public class ConsoleExample {

    private static final Path GROUPS = Path.of("groups");

    private final Console console;

    public static void main(String[] args) throws IOException {
        CommandRegistry registry = new CommandRegistry();
        Console console = new Console(registry);
        // The commands are registered before run starts reading input.
        registry.addCommand(new ConsoleExample(console));
        Console.info("Type %s, %s or %s; Tab completes.", "group create", "group info <name>", "stop");
        console.run();
    }

    @CommandMethod("group create")
    @CommandDescription("asks for a new server group and saves it")
    void create() {
        // groupNames is evaluated when the command starts, so the blacklist holds only the names
        // saved up to that moment. setMinValue makes 256 the lowest memory answer.
        ConsoleAnimation animation = new ConsoleAnimation()
            .addQuestion(new StringAnimationQuestionBlacklistNoBlanks("name", "Name of the group (no blanks, not taken)?", null, groupNames()))
            .addQuestion(new ServerTypeAnimationQuestion("type", "Type of the group (PROXY or SERVER)?"))
            .addQuestion(new IntegerAnimationQuestion("memory", "Memory in MB (at least 256)?").setMinValue(256));
        // Runs once the questions are answered. Each answer is read back by the key its question
        // was given, so renaming a key means changing it in both places.
        animation.onFinish(answers -> {
            String name = answers.getDirectString("name");
            ServerGroup group = new ServerGroup(name, answers.getDirectServerType("type"), answers.getDirectInt("memory"),
                false, null, 1, false, false, "", 20, "java");
            JsonConfiguration.createFolder(GROUPS);
            // The file name is the group name plus .json, which groupNames strips off again. For
            // example, group Lobby is saved as groups/Lobby.json and listed as Lobby.
            JsonConfiguration.saveConfiguration(GROUPS.resolve(name + ".json"), group);
            Console.info("Saved the group %s", name);
        });
        Console.addConsoleAnimation(animation);
    }

    @CommandMethod("group info <name>")
    @CommandDescription("shows a saved server group")
    void info(@Argument(value = "name", suggestions = "groups") String name) {
        if (!groupNames().contains(name)) {
            Console.error("There is no group %s", name);
            return;
        }
        ServerGroup group = JsonConfiguration.load(GROUPS.resolve(name + ".json"), ServerGroup.class);
        Console.info("Group %s: type %s, %s MB memory, at least %s servers, %s players", group.getName(), group.getType(),
            group.getMemory(), group.getMinServers(), group.getMaxPlayers());
    }

    @Suggestion("groups")
    List<String> groupNames() {
        // With no groups folder yet there are no groups, so the empty list is returned instead of
        // letting Files.list fail on a missing directory.
        if (!Files.isDirectory(GROUPS)) return List.of();
        try (Stream<Path> files = Files.list(GROUPS)) {
            // Keeps only .json entries and cuts the suffix, so the files Lobby.json and notes.txt
            // give [Lobby]. Try-with-resources closes the directory stream that Files.list keeps
            // open.
            return files.map(file -> file.getFileName().toString()).filter(file -> file.endsWith(".json"))
                .map(file -> file.substring(0, file.length() - ".json".length())).sorted().toList();
        } catch (IOException e) {
            // A failed listing counts as an empty folder, so callers get no groups rather than an
            // exception.
            return List.of();
        }
    }

    @CommandMethod("stop")
    @CommandDescription("stops logging and ends the program")
    void stop() {
        this.console.stopLogging();
    }
}
