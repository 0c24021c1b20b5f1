/*
 * Tests the catalog of installable server jars. The catalog is built from what the local download
 * servers list and, for BuildTools builds, from which versions the running JDK can build. It also
 * checks removing, reloading and adding entries, plus the helpers for ordering versions and for
 * checking the Java version.
 */
package de.tordalor.core.server.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tordalor.core.server.ServerType;

import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(StandInServers.class)
class ServerJarManagerTest {

    @Test
    void theCatalogListsWhatTheDownloadServersOfferAndThisJdkCanBuild() {
        ServerJarManager manager = new ServerJarManager();
        // SPIGOT_1_21_10 before SPIGOT_1_21_4 shows versions are ordered as numbers, newest first,
        // not as text.
        assertEquals(List.of("CUSTOM", "PAPER_1_21_4", "PAPER_1_21_3", "SPIGOT_1_21_10", "SPIGOT_1_21_4",
                "VELOCITY_3_4_0-SNAPSHOT", "VELOCITY_3_3_0-SNAPSHOT", "BUNGEECORD_1987"),
            manager.getServerJars().stream().map(ServerJar::getFullText).toList());

        ServerJar paper = manager.getServerJar("PAPER_1_21_4");
        assertEquals("https://fill-data.papermc.io/v1/objects/paper-1.21.4-232.jar", paper.getDownloadUrl());
        assertEquals(ServerJar.Source.SPIGOT_BUILD_TOOLS, manager.getServerJar("SPIGOT_1_21_4").getSource());
        assertEquals(ServerType.PROXY, manager.getServerJar("BUNGEECORD_1987").getServerType());
        assertEquals("https://hub.spigotmc.org/jenkins/job/BungeeCord/1987/artifact/bootstrap/target/BungeeCord.jar",
            manager.getServerJar("BUNGEECORD_1987").getDownloadUrl());

        manager.removeServerJar(paper);
        assertFalse(manager.hasServerJar("PAPER_1_21_4"));
        assertThrows(NoSuchElementException.class, () -> manager.getServerJar("PAPER_1_21_4"));
        // Reloading all four families restores the removed entry without duplicating the others,
        // leaving eight.
        manager.reloadPaperJars();
        manager.reloadSpigotJars();
        manager.reloadVelocityJars();
        manager.reloadBungeeCordJars();
        assertTrue(manager.hasServerJar("PAPER_1_21_4"));
        assertEquals(8, manager.getServerJars().size());
        // The key is the upper-case name and the version joined by underscores, with dots turned
        // into underscores.
        assertTrue(manager.addServerJar(new ServerJar("Purpur", "1.21.4", ServerType.SERVER, "https://example.org/purpur.jar")));
        assertTrue(manager.hasServerJar("PURPUR_1_21_4"));
    }

    @Test
    void spigotVersionsAreOrderedNumericallyAndCheckedAgainstTheJdk() {
        // As plain text, 1.10 would sort before 1.9.
        assertTrue(ServerJarManager.versionKey("1.9").compareTo(ServerJarManager.versionKey("1.10")) < 0);
        // Against javaVersions [52, 65], JDK 65 passes and 69 does not; a descriptor without the
        // list passes for 52.
        assertTrue(ServerJarManager.buildableWith("{\"javaVersions\":[52, 65]}", 65));
        assertFalse(ServerJarManager.buildableWith("{\"javaVersions\":[52, 65]}", 69));
        assertTrue(ServerJarManager.buildableWith("{}", 52));
    }
}
