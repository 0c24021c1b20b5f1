/*
 * Tests installing server jars against a local HTTPS server process that the StandInServers
 * extension runs. It covers direct downloads into a server folder, HTTP errors, and jars built
 * with BuildTools and then taken from a cache. Each failure case also checks that no target file
 * is left behind.
 */
package de.tordalor.core.server.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tordalor.core.server.ServerType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the download server process once before this class's tests and stops it after them.
 */
@ExtendWith(StandInServers.class)
class ServerJarInstallerTest {

    static ServerJar spigot(String version) {
        // The version goes into the descriptor URL as given, so even a malformed version reaches
        // the installer.
        return new ServerJar("Spigot", version, null, ServerType.SERVER, "https://hub.spigotmc.org/versions/" + version + ".json", ServerJar.Source.SPIGOT_BUILD_TOOLS);
    }

    @Test
    void jarsAreDownloadedAndAnHttpErrorLeavesNoFile(@TempDir Path folder) throws Exception {
        ServerJarInstaller installer = new ServerJarInstaller(folder.resolve("cache"));
        Path target = folder.resolve("servers/Lobby-1/server.jar");
        installer.install(new ServerJar("Paper", "1.21.4", ServerType.SERVER, "https://fill-data.papermc.io/v1/objects/paper-1.21.4-232.jar"), target);
        // The written file is the body the local server returns for that URL path.
        assertEquals("stand-in paper-1.21.4-232.jar\n", Files.readString(target));

        Path missing = folder.resolve("servers/Lobby-2/server.jar");
        // No file is served for this version, so the server answers 404, and the installer must
        // report that status.
        IOException error = assertThrows(IOException.class, () -> installer.install(
            new ServerJar("Paper", "1.21.9", ServerType.SERVER, "https://fill-data.papermc.io/v1/objects/paper-1.21.9-1.jar"), missing));
        assertTrue(error.getMessage().contains("HTTP 404"), error.getMessage());
        // Files.list would throw on a missing folder, so the parent exists but holds nothing: no
        // partial or temporary file was left.
        try (Stream<Path> left = Files.list(missing.getParent())) {
            assertEquals(List.of(), left.toList());
        }

        // Installing ServerJar.custom() throws and creates no file.
        assertThrows(IOException.class, () -> installer.install(ServerJar.custom(), folder.resolve("custom.jar")));
        assertFalse(Files.exists(folder.resolve("custom.jar")));
    }

    @Test
    void spigotIsBuiltOnceAndThenTakenFromTheCache(@TempDir Path folder) throws Exception {
        ServerJarInstaller installer = new ServerJarInstaller(folder.resolve("cache"));
        Path target = folder.resolve("Game-1/server.jar");
        // The first install fetches BuildTools and runs it for 1.21.4; the built jar's version.txt
        // holds that version.
        installer.install(spigot("1.21.4"), target);
        try (JarFile jar = new JarFile(target.toFile())) {
            assertEquals("1.21.4", new String(jar.getInputStream(jar.getEntry("version.txt")).readAllBytes()));
        }
        // The built jar is kept in the cache, named by its version.
        Path cached = folder.resolve("cache/spigot/spigot-1.21.4.jar");
        assertTrue(Files.isRegularFile(cached));

        // a second install neither fetches nor runs BuildTools again
        Files.delete(folder.resolve("cache/buildtools/BuildTools.jar"));
        installer.install(spigot("1.21.4"), folder.resolve("Game-2/server.jar"));
        // ISO-8859-1 maps every byte to one char, so comparing the strings compares the jar bytes
        // exactly.
        assertEquals(Files.readString(cached, StandardCharsets.ISO_8859_1),
            Files.readString(folder.resolve("Game-2/server.jar"), StandardCharsets.ISO_8859_1));
        // BuildTools was not downloaded again.
        assertFalse(Files.exists(folder.resolve("cache/buildtools/BuildTools.jar")));

        // 9.9.9 has no descriptor on the local server, so the error names the version.
        IOException unknown = assertThrows(IOException.class, () -> installer.install(spigot("9.9.9"), folder.resolve("Game-3/server.jar")));
        assertTrue(unknown.getMessage().contains("Could not get version 9.9.9"), unknown.getMessage());
        // The space makes the version invalid, and it gets its own message; neither failure writes
        // a target file.
        IOException invalid = assertThrows(IOException.class, () -> installer.install(spigot("1.21 4"), folder.resolve("Game-4/server.jar")));
        assertTrue(invalid.getMessage().startsWith("Invalid Minecraft version"), invalid.getMessage());
        assertFalse(Files.exists(folder.resolve("Game-3/server.jar")) || Files.exists(folder.resolve("Game-4/server.jar")));
    }
}
