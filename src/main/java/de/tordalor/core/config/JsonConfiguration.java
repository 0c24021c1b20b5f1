/*
 * Reads and writes configuration objects as JSON files through one shared Gson instance that can
 * be replaced. Every load and save goes through GSON, which pretty-prints, writes null fields,
 * accepts lenient JSON and uses custom adapters for ServerGroup and UUID. registerTypeAdapter
 * rebuilds GSON, so later calls use the new adapter. Read failures are printed and answered with
 * null instead of being thrown.
 */
package de.tordalor.core.config;

import de.tordalor.bridge.libs.gson.Gson;
import de.tordalor.bridge.libs.gson.GsonBuilder;
import de.tordalor.core.config.adapter.ServerGroupAdapter;
import de.tordalor.core.config.adapter.TypeAdapter;
import de.tordalor.core.config.adapter.UUIDTypeAdapter;
import de.tordalor.core.server.ServerGroup;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.UUID;

public class JsonConfiguration {

    private static Gson GSON = new GsonBuilder()
        .serializeNulls()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .setLenient()
        .registerTypeAdapter(ServerGroup.class, new ServerGroupAdapter())
        .registerTypeAdapter(UUID.class, new UUIDTypeAdapter())
        .create();

    /**
     * Holds every adapter that GSON uses, keyed by exact class, so a rebuild can register all of
     * them again.
     */
    private static HashMap<Class<?>, TypeAdapter<?>> adapter = new HashMap<>();

    static {
        adapter.put(ServerGroup.class, new ServerGroupAdapter());
        adapter.put(UUID.class, new UUIDTypeAdapter());
    }

    public <T> boolean registerTypeAdapter(Class<T> clazz, TypeAdapter<T> typeAdapter) {

        // Each class is registered once; a second call for UUID returns false and keeps the
        // current GSON.
        if (adapter.containsKey(clazz)) {
            return false;
        }

        adapter.put(clazz, typeAdapter);
        // A built Gson cannot take new adapters, so a fresh builder gets the same settings and
        // then the whole map.
        GsonBuilder gsonBuilder = new GsonBuilder()
            .serializeNulls()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .setLenient();

        adapter.forEach(gsonBuilder::registerTypeAdapter);
        GSON = gsonBuilder.create();
        return true;
    }

    public static <T> T loadOrCreateConfiguration(Path path, T configuration) {
        // Writes the defaults only when the file is missing, then reads the file back, so stored
        // values win over the passed object.
        JsonConfiguration.createConfiguration(path, configuration);
        return JsonConfiguration.loadConfiguration(path, (Class<T>) configuration.getClass());
    }

    public static <T> T loadConfiguration(Path path, Class<T> defaultConfiguration) {
        try {
            return GSON.fromJson(Files.readString(path), defaultConfiguration);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> void createConfiguration(Path path, T configuration) {
        try {
            // CREATE_NEW throws if the file already exists; the empty catch then leaves that file
            // as it is.
            Files.writeString(path, GSON.toJson(configuration), StandardOpenOption.CREATE_NEW);
        } catch (IOException e) {}
    }

    public static <T> void saveConfiguration(Path path, T configuration) {
        save(path, GSON.toJson(configuration));
    }

    public static void save(Path path, String json) {
        // Written beside the old file and moved over it, so a failed write keeps the old file.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            Files.writeString(temporary, json);
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static <T> T load(Path path, Class<T> clazz) {
        try {
            // Returns null when reading fails; Gson also gives null for an empty file.
            return GSON.fromJson(Files.readString(path), clazz);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> T load(Path path, Type type) {
        try {
            // Takes a Type rather than a Class, so generic targets such as a list of groups keep
            // their element type.
            return GSON.fromJson(Files.readString(path), type);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean existsConfiguration(Path path) {
        return Files.exists(path);
    }

    public static void createFolder(Path path) {
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the instance current at call time; a caller that keeps it does not see adapters
     * registered later.
     */
    public static Gson GSON() {
        return GSON;
    }
}
