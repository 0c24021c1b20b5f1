/*
 * Tests the template folder helpers: which template names are valid, resolving a file inside a
 * template while refusing paths that leave it, and building a manifest of size and SHA-256 for
 * each file.
 */
package de.tordalor.core.server.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplatesTest {

    /**
     * The SHA-256 of the three bytes "abc", as the sha256 check below confirms.
     */
    static final String ABC_SHA256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @Test
    void namesAndPathsThatLeaveATemplateAreRefused(@TempDir Path root) {
        assertTrue(Templates.isValidName("Lobby_1") && Templates.isValidName(Templates.GLOBAL_PROXY));
        // Both are refused; a name holding ".." would resolve outside the root.
        for (String name : List.of("Global", "../Lobby"))
            assertFalse(Templates.isValidName(name), name);
        // Folder checks the name too, and throws instead of returning a path.
        assertThrows(IllegalArgumentException.class, () -> Templates.folder(root, "global"));

        // The "." segment is normalized away and the result is absolute.
        assertEquals(root.resolve("Lobby/plugins/a.yml").toAbsolutePath(), Templates.file(root, "Lobby", "plugins/./a.yml"));
        // Refused: climbing out, the template folder itself, an absolute path, a drive prefix, a
        // backslash and a blank name.
        for (String path : List.of("plugins/../../x", ".", "/etc/passwd", "C:x", "a\\b", " "))
            assertThrows(IllegalArgumentException.class, () -> Templates.file(root, "Lobby", path), path);
    }

    @Test
    void theManifestListsSizeAndHashWithoutTemporaryFiles(@TempDir Path root) throws Exception {
        Path folder = Templates.folder(root, "Lobby");
        Files.createDirectories(folder.resolve("plugins"));
        Files.writeString(folder.resolve("plugins/a.yml"), "abc");
        Files.writeString(folder.resolve("server.properties"), "");
        // A file with the temporary prefix, such as an unfinished upload, must stay out of the
        // manifest.
        Files.writeString(folder.resolve(Templates.TEMPORARY_PREFIX + "upload"), "partial");

        Map<String, TemplateFile> manifest = Templates.manifest(folder);
        // Keys are relative paths with forward slashes, in this order.
        assertEquals(List.of("plugins/a.yml", "server.properties"), List.copyOf(manifest.keySet()));
        assertEquals(new TemplateFile(3, ABC_SHA256), manifest.get("plugins/a.yml"));
        assertEquals(ABC_SHA256, Templates.sha256(new ByteArrayInputStream("abc".getBytes())));
        // A missing folder yields an empty manifest, not an error.
        assertTrue(Templates.manifest(root.resolve("missing")).isEmpty());

        Files.writeString(folder.resolve("plugins/a.yml"), "abcd");
        // The manifest is read afresh on each call, so it sees the new four-byte content.
        assertEquals(4, Templates.manifest(folder).get("plugins/a.yml").size());
    }
}
