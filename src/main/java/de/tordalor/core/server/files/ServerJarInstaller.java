/*
 * Puts a server jar at a target path according to its source: a plain download, a Spigot build
 * with BuildTools, or a refusal for template-provided jars. Downloads land in a temp file that
 * replaces the target only after HTTP 200. Built jars are cached as
 * cacheFolder/spigot/spigot-<version>.jar, and builds run one at a time under a lock shared by
 * every instance; each build checks for git, fetches BuildTools into cacheFolder/buildtools and
 * runs it on the current JVM with a per-version log there.
 */
package de.tordalor.core.server.files;

import de.tordalor.core.console.Console;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Installs server jars before a server starts, see {@link ServerJar.Source}.
 */
public final class ServerJarInstaller {

    /** The latest successful BuildTools build. */
    static final String BUILD_TOOLS_URL = "https://hub.spigotmc.org/jenkins/job/BuildTools/lastSuccessfulBuild/artifact/target/BuildTools.jar";

    /**
     * Longest wait for one BuildTools process before it is killed.
     */
    private static final Duration BUILD_TIMEOUT = Duration.ofMinutes(30);

    /** Only one BuildTools run at a time. */
    private static final ReentrantLock BUILD_LOCK = new ReentrantLock();

    private final Path cacheFolder;
    /**
     * Follows redirects except from HTTPS to HTTP and gives up connecting after 30 seconds; shared
     * by jar and BuildTools downloads.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(30))
            .build();

    public ServerJarInstaller(Path cacheFolder) {
        this.cacheFolder = cacheFolder;
    }

    /**
     * The relative path resolves against the process working directory.
     */
    public static ServerJarInstaller inWorkingDirectory() {
        return new ServerJarInstaller(Path.of("cache"));
    }

    /**
     * Produces the jar at the given path. A custom jar cannot be installed, it has to be
     * put into the template.
     */
    public void install(ServerJar serverJar, Path target) throws IOException {
        // Made absolute first, since a bare file name like server.jar has no parent and
        // createDirectories would get null.
        var parent = target.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        switch (serverJar.getSource()) {
            case DOWNLOAD -> this.download(serverJar.getDownloadUrl(), target);
            case SPIGOT_BUILD_TOOLS -> {
                // The jar is copied rather than moved, so it stays in the cache for the next
                // server of that version.
                var built = this.buildSpigot(serverJar.getMinecraftVersion());
                Files.copy(built, target, StandardCopyOption.REPLACE_EXISTING);
            }
            case CUSTOM ->
                    throw new IOException("A custom jar is not installed, put it into the template as " + target.getFileName());
        }
    }

    /**
     * Downloads into a temp file next to the target and moves it only when done, so a
     * cancelled download does not leave a broken jar where a server could start with.
     */
    private void download(String url, Path target) throws IOException {
        // Same directory as the target, so the final move stays on one file system.
        var temporary = Files.createTempFile(target.toAbsolutePath().getParent(), ".tordalor-download-", ".tmp");
        try {
            var response = this.httpClient.send(HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.ofFile(temporary));
            // Redirects are already followed, so any other status is a failure; the body written
            // to the temp file is dropped in the finally block.
            if (response.statusCode() != 200) {
                throw new IOException("Downloading " + url + " failed with HTTP " + response.statusCode());
            }
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while downloading " + url, e);
        } finally {
            // After a successful move the temp file is gone and this does nothing; on any failure
            // it removes the partial file.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Builds Spigot with BuildTools. The built jar is cached per version.
     */
    Path buildSpigot(String minecraftVersion) throws IOException {
        // Needs digits with at least one dot: "1.20.4" passes, "1" or "1.20-pre" fail, keeping the
        // version fit for a file name and a BuildTools argument.
        if (!minecraftVersion.matches("\\d+(\\.\\d+)+")) {
            throw new IOException("Invalid Minecraft version " + minecraftVersion);
        }
        var jarsFolder = this.cacheFolder.resolve("spigot");
        var jar = jarsFolder.resolve("spigot-" + minecraftVersion + ".jar");
        // Locked before the cache check, so a second caller for the same version waits for the
        // first build and then finds its jar instead of building again.
        BUILD_LOCK.lock();
        try {
            if (Files.isRegularFile(jar)) {
                return jar;
            }
            checkGit();
            var workFolder = Files.createDirectories(this.cacheFolder.resolve("buildtools"));
            Files.createDirectories(jarsFolder);
            var buildTools = workFolder.resolve("BuildTools.jar");
            // BuildTools is fetched again for every uncached build.
            this.download(BUILD_TOOLS_URL, buildTools);
            var log = workFolder.resolve("build-" + minecraftVersion + ".log");
            // The BuildTools jar is named relative to workFolder, where the process runs, and the
            // output goes straight to the cache name the check above looks for.
            var command = List.of(
                    javaExecutable(),
                    "-Xmx1G",
                    "-jar", buildTools.getFileName().toString(),
                    "--rev", minecraftVersion,
                    "--compile", "SPIGOT",
                    "--nogui",
                    "--output-dir", jarsFolder.toAbsolutePath().toString(),
                    "--final-name", jar.getFileName().toString()
            );
            Console.info("Building Spigot %s with BuildTools, this takes a few minutes. Log: %s", minecraftVersion, log);
            var process = new ProcessBuilder(command)
                    .directory(workFolder.toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(log.toFile())
                    .start();
            // False means 30 minutes passed while the process still ran.
            if (!process.waitFor(BUILD_TIMEOUT.toMinutes(), TimeUnit.MINUTES)) {
                process.destroyForcibly();
                throw new IOException("BuildTools did not finish within " + BUILD_TIMEOUT.toMinutes() + " minutes, see " + log);
            }
            // A zero exit without the expected jar also fails, with the last five non-blank log
            // lines in the message.
            if (process.exitValue() != 0 || !Files.isRegularFile(jar)) {
                throw new IOException("BuildTools failed for Spigot " + minecraftVersion + ": " + lastLines(log, 5) + " (full log: " + log + ")");
            }
            Console.info("Built Spigot %s", minecraftVersion);
            return jar;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while building Spigot " + minecraftVersion, e);
        } finally {
            BUILD_LOCK.unlock();
        }
    }

    /**
     * Draining the output lets git exit without blocking on a full pipe; a missing git makes start
     * throw, which ends in the same error below.
     */
    private static void checkGit() throws IOException {
        try {
            var git = new ProcessBuilder("git", "--version").redirectErrorStream(true).start();
            git.getInputStream().readAllBytes();
            if (git.waitFor(30, TimeUnit.SECONDS) && git.exitValue() == 0) {
                return;
            }
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the method still reports that git is missing.
            Thread.currentThread().interrupt();
        }
        throw new IOException("BuildTools needs git to build Spigot; install git (e.g. apt install git)");
    }

    private static String javaExecutable() {
        // Uses the current process's executable so BuildTools runs on the same Java, falling back
        // to java.home/bin/java when it is not reported.
        return ProcessHandle.current().info().command()
                .orElse(Path.of(System.getProperty("java.home"), "bin", "java").toString());
    }

    private static String lastLines(Path file, int count) {
        try {
            // ISO-8859-1 maps every byte to a character, so a log with bytes invalid in UTF-8 is
            // read instead of throwing.
            var lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.ISO_8859_1));
            lines.removeIf(String::isBlank);
            // With 12 non-blank lines and a count of 5 this takes indices 7 to 11; with 3 lines
            // the start clamps to 0.
            return String.join(" | ", lines.subList(Math.max(0, lines.size() - count), lines.size()));
        } catch (IOException e) {
            return "no log";
        }
    }
}
