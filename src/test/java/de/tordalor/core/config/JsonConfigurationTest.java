/*
 * Checks JSON configuration round trips. loadOrCreateConfiguration writes the given defaults when
 * the file is missing and otherwise returns what the file already holds. saveConfiguration
 * replaces the file, and load reads it into a given class. The second test saves raw JSON holding
 * a single message, loads it as PluginMessageConfig and checks that loadDefault adds every other
 * MessageKey while keeping the stored one.
 */
package de.tordalor.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tordalor.core.config.adapter.MessageKeyAdapter;
import de.tordalor.core.server.ServerGroup;
import de.tordalor.core.server.ServerType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonConfigurationTest {

    /**
     * A small config holding a UUID and a nested ServerGroup, so one round trip covers both a
     * simple value and an object with many fields.
     */
    static class WrapperConfig {
        UUID key;
        ServerGroup group;

        WrapperConfig(UUID key, ServerGroup group) {
            this.key = key;
            this.group = group;
        }
    }

    @Test
    void aConfigIsWrittenOnceAndReadBack(@TempDir Path folder) throws Exception {
        Path path = folder.resolve("wrapper.json");
        UUID key = UUID.randomUUID();
        ServerGroup group = new ServerGroup("Build", ServerType.SERVER, 2048, true, "Wrapper-1", 1, false, true, "-Xmx2G", 10, "java");
        group.setCustomJar(true);

        WrapperConfig loaded = JsonConfiguration.loadOrCreateConfiguration(path, new WrapperConfig(key, group));
        // The UUID must appear as a quoted JSON string, which shows the file was created from the
        // defaults passed in.
        assertTrue(Files.readString(path).contains("\"" + key + "\""));
        assertEquals(key, loaded.key);
        assertEquals(group, loaded.group);
        // The wrapper name, the Java arguments and the customJar flag, which was set through a
        // setter after construction, must each come back unchanged.
        assertEquals(List.of("Wrapper-1", "-Xmx2G", true), List.of(loaded.group.getWrapper(), loaded.group.getJavaArguments(), loaded.group.isCustomJar()));

        // an existing file is kept, not overwritten by the defaults
        WrapperConfig again = JsonConfiguration.loadOrCreateConfiguration(path, new WrapperConfig(UUID.randomUUID(), group));
        assertEquals(key, again.key);
        JsonConfiguration.saveConfiguration(path, new WrapperConfig(null, group));
        // saveConfiguration overwrites the file without checking it, and a null field is read back
        // as null.
        assertNull(JsonConfiguration.load(path, WrapperConfig.class).key);
        // a value that can't be written leaves the saved file as it was
        String saved = Files.readString(path);
        // A Double.NaN inside a map is the value used here; saveConfiguration must throw
        // IllegalArgumentException, and the content read before the call must still match
        // afterwards.
        assertThrows(IllegalArgumentException.class, () -> JsonConfiguration.saveConfiguration(path, Map.of("weight", Double.NaN)));
        assertEquals(saved, Files.readString(path));
    }

    @Test
    void defaultsFillOnlyMissingMessages(@TempDir Path folder) throws Exception {
        // registerTypeAdapter answers false for a null adapter. The MessageKey adapter is
        // registered through a new instance that is never kept, before the static load below reads
        // MessageKey map keys.
        assertFalse(new JsonConfiguration().registerTypeAdapter(UUID.class, null));
        new JsonConfiguration().registerTypeAdapter(MessageKey.class, new MessageKeyAdapter());
        Path path = folder.resolve("messages.json");
        // save writes the string as the file content, so only the motd message is present before
        // defaults are applied.
        JsonConfiguration.save(path, "{\"messages\":{\"motd\":\"<red>My network\"}}");

        PluginMessageConfig config = JsonConfiguration.load(path, PluginMessageConfig.class);
        config.loadDefault();
        assertEquals("<red>My network", config.messages().get(MessageKey.MOTD));
        // One entry per MessageKey: the stored motd plus a default for each of the other keys.
        assertEquals(MessageKey.values().length, config.messages().size());
        assertTrue(config.messages().get(MessageKey.GROUP_NOT_FOUND_MESSAGE).contains("<name>"));
    }
}
