/*
 * Runs Console end to end over a DumbTerminal that reads from a pipe and writes into a byte
 * buffer. startConsole archives the previous latest.log and builds the console on a
 * CommandRegistry holding the Commands fixture. It then waits until System.out and System.err have
 * been replaced. The tests type lines into the pipe to run commands, answer queued
 * ConsoleAnimation questions and stop the console. They also ask the command completer for
 * candidates and check the log file. The console, the pipe, the screen buffer and the call list
 * are static and shared by every test, so each test finishes or cancels the animations it adds.
 */
package de.tordalor.core.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tordalor.core.command.Argument;
import de.tordalor.core.command.CommandMethod;
import de.tordalor.core.command.CommandRegistry;
import de.tordalor.core.command.Suggestion;
import de.tordalor.core.console.animation.ConsoleAnimation;
import de.tordalor.core.console.animation.questions.IntegerAnimationQuestion;
import de.tordalor.core.console.animation.questions.ServerTypeAnimationQuestion;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import org.jline.reader.Candidate;
import org.jline.reader.impl.DefaultParser;
import org.jline.terminal.TerminalBuilder;
import org.jline.terminal.impl.DumbTerminal;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConsoleTest {

    /**
     * The original streams, kept so restoreStreams can put them back after the console has
     * replaced them.
     */
    static final PrintStream OUT = System.out, ERR = System.err;
    static final Path LOGS = Path.of("logs");
    /**
     * Thread-safe because hello runs on the console thread while the test thread polls the list.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Collects everything the terminal prints, so tests can look for prompt text in it.
     */
    static final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    static PipedOutputStream typed;
    static Console console;

    /**
     * A command fixture: "server" with three subcommands gives the completer a tree of words, and
     * info's name argument takes its suggestions from the "servers" method.
     */
    static class Commands {
        @CommandMethod("hello <name>")
        void hello(@Argument("name") String name) {
            calls.add(name);
        }

        @CommandMethod("server")
        void server() {
        }

        @CommandMethod("server list")
        void list() {
        }

        @CommandMethod("server restart")
        void restart() {
        }

        @CommandMethod("server info <name>")
        void info(@Argument(value = "name", suggestions = "servers") String name) {
        }

        @Suggestion("servers")
        List<String> servers() {
            return List.of("Lobby-1");
        }
    }

    @BeforeAll
    static void startConsole() throws Exception {
        // The logs folder is emptied and then given a latest.log with known text, so the test can
        // find that text again inside the zip the console makes on start.
        Files.createDirectories(LOGS);
        try (var archives = Files.list(LOGS)) {
            for (Path file : archives.toList()) Files.delete(file);
        }
        Files.writeString(LOGS.resolve("latest.log"), "earlier run\n");
        PipedInputStream input = new PipedInputStream();
        typed = new PipedOutputStream(input);
        // With this override, the terminal the console builds reads from the pipe and prints into
        // the screen buffer.
        TerminalBuilder.setTerminalOverride(new DumbTerminal("test", "ansi", input, screen, StandardCharsets.UTF_8));
        CommandRegistry registry = new CommandRegistry();
        registry.addCommand(new Commands());
        console = new Console(registry);
        // Polls until both standard streams differ from the saved ones, which shows the console
        // has taken them over.
        waitFor(() -> System.out != OUT && System.err != ERR);
    }

    @AfterAll
    static void restoreStreams() {
        TerminalBuilder.setTerminalOverride(null);
        System.setOut(OUT);
        System.setErr(ERR);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 500 times with 10 ms pauses, about five seconds in all, then asserts once
        // more so a timeout fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    static void type(String line) throws Exception {
        // The newline ends the line for the reader; flush pushes it through the pipe at once.
        typed.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        typed.flush();
    }

    @Test
    void typedLinesRunCommandsAndAnswerQuestionsAndAllIsLogged() throws Exception {
        // Any zip in the logs folder is taken; its first entry must hold exactly the text planted
        // before the console started.
        try (var files = Files.list(LOGS); var zip = new ZipInputStream(Files.newInputStream(files.filter(f -> f.toString().endsWith(".zip")).findAny().orElseThrow()))) {
            zip.getNextEntry();
            assertEquals("earlier run\n", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A print without a newline followed by a println; the log check below expects a line that
        // ends with the println text.
        System.out.print("fragment-");
        System.out.println("after the fragment");
        System.err.println("an error line");

        // The console reads typed lines on its own thread until "stop".
        Thread runner = new Thread(console);
        runner.start();
        type("hello world");
        waitFor(() -> calls.contains("world"));

        ConsoleAnimation animation = new ConsoleAnimation()
            .addQuestion(new IntegerAnimationQuestion("memory", "How much memory?").setMinValue(512));
        List<Integer> finished = new ArrayList<>();
        animation.onFinish(done -> finished.add(done.getDirectInt("memory")));
        Console.addConsoleAnimation(animation);
        // 100 is below the minimum of 512, so it is rejected and the question is asked again; 1024
        // is accepted and finishes the animation with one result.
        type("100");
        type("1024");
        waitFor(() -> finished.equals(List.of(1024)));
        assertTrue(console.getConsoleAnimations().isEmpty());

        // An unknown command makes the console print the "does not exist" message that the log
        // check looks for.
        type("no such command");
        type("stop");
        // Waits at most five seconds for "stop" to end the run loop.
        runner.join(5000);
        assertFalse(runner.isAlive());

        List<String> log = Files.readAllLines(LOGS.resolve("latest.log"));
        // Every non-blank log line must start with a bracketed timestamp of two-digit day and
        // month, four-digit year, then hours, minutes and seconds.
        assertTrue(log.stream().filter(line -> !line.isBlank()).allMatch(line -> line.matches("\\[\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d] .*")), log::toString);
        for (String expected : List.of("after the fragment", "an error line", "This command does not exist!"))
            assertTrue(log.stream().anyMatch(line -> line.endsWith(expected)), expected + " in " + log);

        // stopLogging must remove latest.log.
        console.stopLogging();
        assertFalse(Files.exists(LOGS.resolve("latest.log")));
    }

    /**
     * Parses the line with the cursor at its end and collects the candidate values the console's
     * completer offers.
     */
    static List<String> complete(String line) {
        List<Candidate> candidates = new ArrayList<>();
        console.getCommandCompleter().complete(console.getReader(), new DefaultParser().parse(line, line.length()), candidates);
        return candidates.stream().map(Candidate::value).toList();
    }

    @Test
    void completerOffersTheNextWordsArgumentSuggestionsAndAnswers() {
        // After "server " only the three subcommand words are offered, in this order.
        assertEquals(List.of("list", "restart", "info"), complete("server "));
        assertEquals(List.of("Lobby-1"), complete("server info "));
        // A partial word narrows the candidates by prefix.
        assertEquals(List.of("restart"), complete("server r"));

        ConsoleAnimation animation = new ConsoleAnimation().addQuestion(new ServerTypeAnimationQuestion("type", "Which type?"));
        Console.addConsoleAnimation(animation);
        // While a setup question is waiting, completion offers that question's answers instead of
        // commands; "P" matches only PROXY.
        assertEquals(List.of("PROXY"), complete("P"));
        animation.cancel();
        assertTrue(console.getConsoleAnimations().isEmpty());
    }

    @Test
    void tabCompletesASetupAnswerTypedInLowerCase() throws Exception {
        ConsoleAnimation animation = new ConsoleAnimation().addQuestion(new ServerTypeAnimationQuestion("type", "Which type?"));
        Console.addConsoleAnimation(animation);
        // A tab after the lower-case "serv" must complete to the answer SERVER. readLine is called
        // here on the test thread itself.
        type("serv\t");
        String line = console.getReader().readLine();
        animation.cancel();
        assertEquals("SERVER", line.trim());
    }

    @Test
    void aQueuedSetupIsAskedWhenTheOneBeforeEndsOrIsCancelled() {
        ConsoleAnimation first = new ConsoleAnimation().addQuestion(new IntegerAnimationQuestion("a", "First question?"));
        ConsoleAnimation second = new ConsoleAnimation().addQuestion(new IntegerAnimationQuestion("b", "Second question?"));
        ConsoleAnimation third = new ConsoleAnimation().addQuestion(new IntegerAnimationQuestion("c", "Third question?"));
        Console.addConsoleAnimation(first);
        Console.addConsoleAnimation(second);
        Console.addConsoleAnimation(third);
        // Only the head animation asks its question; the two queued after it stay silent.
        assertFalse(screen.toString(StandardCharsets.UTF_8).contains("Second question?"));

        // Answering the single question finishes the first animation, and the second then asks its
        // question.
        first.nextQuestion().finish("1");
        assertTrue(screen.toString(StandardCharsets.UTF_8).contains("Second question?"));
        // Cancelling moves the queue on just as finishing does.
        second.cancel();
        assertTrue(screen.toString(StandardCharsets.UTF_8).contains("Third question?"));
        third.cancel();
        assertTrue(console.getConsoleAnimations().isEmpty());
    }

    @Test
    void logListKeepsItsCapacity() {
        // With room for three, ten adds leave only the last three lines, oldest first.
        LogList list = new LogList(3);
        for (int i = 0; i < 10; i++) list.add("line " + i);
        assertEquals(List.of("line 7", "line 8", "line 9"), list.snapshot());
    }
}
