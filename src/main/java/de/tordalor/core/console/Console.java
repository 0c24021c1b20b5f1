/*
 * Runs the interactive prompt and routes all output. The constructor registers itself as the
 * static instance used by the static log methods, archives leftover log files, opens latest.log
 * and redirects System.out and System.err into write and error. run reads lines until stop and
 * passes them to the command registry or, while animations are queued, treats them as answers to
 * the head animation's questions. Output produced during an animation is buffered in logList and
 * replayed when the queue empties. stopLogging closes and zips the log.
 */
package de.tordalor.core.console;

import de.tordalor.core.command.CommandRegistry;
import de.tordalor.core.console.animation.AnimationQuestion;
import de.tordalor.core.console.animation.ConsoleAnimation;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOError;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.Getter;

import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.reader.impl.DefaultParser;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jline.utils.AttributedString;
import org.jline.utils.InfoCmp;

@Getter
public class Console implements Runnable {
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    private static final DateTimeFormatter ARCHIVE_NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    private static final Path LOGS = Path.of("logs");
    private static final String PROMPT = "cloud >> ";

    /**
     * Set by the constructor; addConsoleAnimation and clear need it set, while write and debug
     * handle null.
     */
    private static Console console;

    private final CommandRegistry commandRegistry;
    private final CommandCompleter commandCompleter;
    private final Terminal terminal;
    private final LineReader reader;

    /**
     * Cleared when a stop line is handled, which ends run after that command executes.
     */
    private volatile boolean isRunning = true;
    private boolean debug = false;

    /**
     * Becomes null after stopLogging, and write checks for that to skip file output.
     */
    private FileWriter fileWriter;

    /**
     * Holds screen lines written while an animation is active; past 100 lines the oldest is
     * dropped.
     */
    private final LogList logList = new LogList(100);

    /**
     * The head is the animation whose questions are being asked; the rest wait their turn.
     */
    private final Queue<ConsoleAnimation> consoleAnimations = new LinkedList<>();


    public Console(CommandRegistry commandRegistry) throws IOException {
        // Must come first: the completer on the next line is built from this static field, which
        // would otherwise be null or a previous instance.
        Console.console = this;

        this.commandCompleter = new CommandCompleter(commandRegistry, console);

        System.setProperty("org.jline.terminal.dumb", "true");

        this.commandRegistry = commandRegistry;
        this.terminal = TerminalBuilder.terminal();
        DefaultParser parser = new DefaultParser();

        this.reader = LineReaderBuilder.builder()
                .terminal(terminal)
                .parser(parser)
                .completer(commandCompleter)
                .variable(LineReader.SUGGESTIONS_MIN_BUFFER_SIZE, 0)
                .option(LineReader.Option.CASE_INSENSITIVE, true)
                .build();

        // Logs left by an earlier run are zipped under their last-modified time before latest.log
        // is reopened, because the FileWriter below truncates it.
        Files.createDirectories(LOGS);
        for (String leftover : new String[] {"latest.log", "latest-0.log"}) {
            Path log = LOGS.resolve(leftover);
            if (!Files.isRegularFile(log)) continue;
            archiveLog(LOGS, log, LocalDateTime.ofInstant(Files.getLastModifiedTime(log).toInstant(), ZoneId.systemDefault()));
        }
        this.fileWriter = new FileWriter(LOGS.resolve("latest.log").toFile(), StandardCharsets.UTF_8);

        final String utf8 = StandardCharsets.UTF_8.name();
        // A one-element array lets both anonymous streams read and change the same flag, so the
        // out and err streams share one toggle.
        final boolean[] print = {true};
        // Both standard streams are replaced from a new thread; each buffers bytes until its
        // PrintStream flushes, then forwards the decoded text.
        new Thread(() -> {
            ByteArrayOutputStream byteOutNormal = new ByteArrayOutputStream() {

                @Override
                public void flush() throws IOException {
                    // Decodes everything buffered since the last flush; the reset below empties
                    // the buffer so no text is sent twice.
                    String message = this.toString(utf8);

                    if (print[0]) Console.write(message);
                    // As for System.err: println flushes once for the text and once more empty, and
                    // a fragment without a newline keeps the next flush printed.
                    print[0] = !message.contains("\n") || !print[0];

                    super.reset();
                }
            };

            try {
                // Auto-flush makes each println trigger the flush override above.
                PrintStream psNormal = new PrintStream(byteOutNormal, true, utf8);
                System.setOut(psNormal);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

            ByteArrayOutputStream byteOutError = new ByteArrayOutputStream() {

                @Override
                public void flush() throws IOException {
                    String message = this.toString(utf8);

                    // Standard error goes through error, so it gets the error color and is written
                    // to the log file.
                    if (print[0]) Console.error(message);
                    print[0] = !message.contains("\n") || !print[0];

                    super.reset();
                }
            };

            try {
                PrintStream psError = new PrintStream(byteOutError, true, utf8);
                System.setErr(psError);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    public void setDebug() {
        debug = true;
    }

    public static void addConsoleAnimation(ConsoleAnimation animation) {
        // The finish and cancel handlers both ask the next queued animation's question, or replay
        // the buffered log once the last animation is gone.
        animation.onFinish(e -> {
            console.consoleAnimations.remove(e);

            // Screen lines held back while animations ran are printed again once the queue is
            // empty.
            if (console.consoleAnimations.isEmpty()) {
                console.forceClearConsole();
                console.logList.forEach(log -> console.reader.printAbove(log));
            } else {
                console.forceClearConsole();
                console.reader.printAbove(console.consoleAnimations.peek().nextQuestion().getQuestion());
            }
        });

        animation.onCancel(e -> {
            // Ctrl+C in run has already polled the animation, so this remove can find nothing; the
            // emptiness check still decides what is shown next.
            console.consoleAnimations.remove(e);

            if (console.consoleAnimations.isEmpty()) {
                console.forceClearConsole();
                console.logList.forEach(log -> console.reader.printAbove(log));
            } else {
                console.forceClearConsole();
                console.reader.printAbove(console.consoleAnimations.peek().nextQuestion().getQuestion());
            }
        });

        console.consoleAnimations.add(animation);

        // Only the first queued animation asks its question at once; later ones wait in the queue
        // until the one before ends.
        if (console.consoleAnimations.size() == 1) {
            console.forceClearConsole();
            console.reader.printAbove(animation.nextQuestion().getQuestion());
        }
    }

    public void stopLogging() {
        try {
            this.fileWriter.close();
            // Nulling the writer makes later write calls skip the file instead of writing to a
            // closed one.
            this.fileWriter = null;

            Path log = LOGS.resolve("latest.log");
            // The finished log is zipped under the current time and deleted, so the next start
            // finds no leftover.
            if (Files.isRegularFile(log)) archiveLog(LOGS, log, LocalDateTime.now());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void run() {
        while (isRunning) {
            String line;
            try {
                line = reader.readLine(PROMPT).trim();
            } catch (UserInterruptException exception) {
                // Ctrl+C removes and cancels only the head animation; with none queued it just
                // prints a hint.
                ConsoleAnimation animation = consoleAnimations.poll();
                if (animation != null) {
                    animation.cancel();
                } else {
                    reader.printAbove("Use 'stop' to shut down");
                }
                continue;
            } catch (IOError | RuntimeException exception) {
                // Console input is gone - keep the cloud running without interactive input.
                warn("Console input closed (%s), the cloud keeps running without it",
                        exception.getClass().getSimpleName());
                return;
            }

            try {
                // A failing command is reported and the loop keeps reading; the stack trace shows
                // only in debug mode.
                handleLine(line);
            } catch (RuntimeException exception) {
                error("The command failed: %s", exception.getMessage());
                debug(stackTraceOf(exception));
            }
        }
    }

    private void handleLine(String line) {
        if (consoleAnimations.isEmpty()) {
            // stop is still passed to the registry so its command runs, and the loop ends
            // afterwards.
            if (line.equals("stop")) {
                isRunning = false;
            }
            commandRegistry.executeCommand(line);
            return;
        }
        ConsoleAnimation ani = consoleAnimations.peek();
        AnimationQuestion<?> question = ani.nextQuestion();
        // A rejected answer leaves the question pending and shows it again on a cleared screen.
        if (question.canBeAnswered(line)) {
            question.finish(line);
            // If the animation still has questions, the next one replaces the screen.
            if (!ani.isFinish()) {
                forceClearConsole();
                console.reader.printAbove(ani.nextQuestion().getQuestion());
            }
        } else {
            forceClearConsole();
            console.reader.printAbove(question.getQuestion());
        }
    }

    private static String stackTraceOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Replaces each %s from left to right with before + value + after, so fill("Port %s open",
     * HIGHLIGHT, INFO, 25565) gives "Port " + HIGHLIGHT + "25565" + INFO + " open" and the text
     * returns to the level's color. Extra values are ignored and missing ones leave %s in place;
     * quoteReplacement keeps $ and \ in values literal.
     */
    private static String fill(String message, Object before, Object after, Object... placeholder) {
        for (Object object : placeholder) {
            if (!message.contains("%s")) break;
            message = message.replaceFirst("%s", Matcher.quoteReplacement(before + "" + object + after));
        }
        return message;
    }

    public static void error(String message, Object... placeholder) {
        message = fill(message, Color.HIGHLIGHT, Color.ERROR, placeholder);

        error(message);
    }

    public static void info(String message, Object... placeholder) {
        message = fill(message, Color.HIGHLIGHT, Color.INFO, placeholder);

        info(message);
    }

    public static void error(String message) {
        write(Color.ERROR + message);
    }

    public static void debug(String message, Object... placeholder) {
        message = fill(message, Color.HIGHLIGHT, Color.DEBUG, placeholder);

        debug(message);
    }

    public static void debug(String message) {
        // Debug lines appear only after setDebug, and before a Console exists they are dropped.
        if (console != null && console.isDebug()) write(Color.DEBUG + message);
    }

    public static void warn(String message, Object... placeholder) {
        message = fill(message, Color.HIGHLIGHT, Color.WARN, placeholder);

        warn(message);
    }

    public static void warn(String message) {
        write(Color.WARN + message);
    }

    public static void info(String message) {
        write(Color.INFO + message);
    }

    public static void write(String message, Object... placeholder) {
        message = fill(message, "", "", placeholder);

        write(message);
    }

    public static void write(String message) {
        write(message, true);
    }

    public static void infoOnScreenOnly(String message, Object... placeholder) {
        // Shown like info but never written to the log file.
        write(Color.INFO + fill(message, Color.HIGHLIGHT, Color.INFO, placeholder), false);
    }

    private static void write(String message, boolean log) {
        // Before a Console exists, text goes to standard output without colors.
        if (console == null) {
            System.out.println(AttributedString.stripAnsi(message));
            return;
        }

        // The appended RESET keeps the color from leaking into the prompt; during an animation the
        // line is held in logList and shown later.
        if (console.consoleAnimations.isEmpty()) console.reader.printAbove(message + Color.RESET);
        else console.logList.add(message);

        if (log && console.fileWriter != null) {
            try {
                // Each file line is the bracketed timestamp plus the message with ANSI codes
                // stripped, flushed at once so the file is current after every line.
                console.fileWriter.write(getDate() + " " + AttributedString.stripAnsi(message) + "\n");
                console.fileWriter.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void clear() {
        clear(false);
    }

    private static void clear(boolean clearLog) {
        // This clear leaves the screen alone while an animation shows its question, whereas
        // forceClearConsole always clears.
        if (console.consoleAnimations.isEmpty()) {
            // While readLine is active, the widget clears and redraws the prompt; otherwise the
            // terminal's clear capability is sent directly.
            if (console.reader.isReading()) {
                console.reader.callWidget(LineReader.CLEAR_SCREEN);
            } else {
                console.terminal.puts(InfoCmp.Capability.clear_screen);
                console.terminal.flush();
            }
        }
        if (clearLog) console.logList.clear();
    }

    private void forceClearConsole() {
        if (console.reader.isReading()) {
            console.reader.callWidget(LineReader.CLEAR_SCREEN);
        } else {
            console.terminal.puts(InfoCmp.Capability.clear_screen);
            console.terminal.flush();
        }
    }

    static Path archiveLog(Path folder, Path log, LocalDateTime time) throws IOException {
        // A name already taken gets -1, -2 and so on appended until one is free, so two archives
        // in the same second do not overwrite each other.
        String name = ARCHIVE_NAME.format(time);
        Path archive = folder.resolve(name + ".zip");
        int i = 1;
        while (Files.exists(archive)) {
            archive = folder.resolve(name + "-" + i + ".zip");
            i++;
        }

        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            // The entry is named after the zip, so name-1.zip holds name-1.log.
            zip.putNextEntry(new ZipEntry(archive.getFileName().toString().replace(".zip", ".log")));
            Files.copy(log, zip);
            zip.closeEntry();
        }
        // The source is deleted only after the zip has been closed.
        Files.delete(log);
        return archive;
    }

    private static String getDate() {
        return "[" + LOG_TIME.format(LocalDateTime.now()) + "]";
    }
}
