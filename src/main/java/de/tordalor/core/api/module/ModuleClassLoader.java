/*
 * Loads one module jar: the constructor reads module.json from it, then loads and creates the main
 * class named there through this loader, which, as a URLClassLoader, asks the parent first and
 * falls back to the jar. After construction getCloudModule holds the new instance, or null when
 * module.json was missing or unreadable or the class could not be created; those failures are
 * printed, not thrown. An IOException while reading the jar becomes a RuntimeException instead.
 * enable then hands the host's services to the module.
 */
package de.tordalor.core.api.module;

import de.tordalor.bridge.libs.gson.JsonObject;
import de.tordalor.bridge.libs.gson.JsonParser;
import de.tordalor.core.api.events.EventManager;
import de.tordalor.core.command.CommandManager;
import de.tordalor.core.console.Console;
import de.tordalor.core.server.files.ServerJarManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lombok.Getter;
import lombok.NonNull;

import org.jetbrains.annotations.Nullable;

@Getter
public class ModuleClassLoader extends URLClassLoader {

    /**
     * Not final because it stays null on every failed load path.
     */
    private CloudModule cloudModule;
    private final ModuleInfo moduleInfo;
    private final ClassLoader classLoader;

    public ModuleClassLoader(@NonNull final File file,
                              @NonNull final ClassLoader parent) throws MalformedURLException {
        // The jar's URL is the only search path added to the parent's.
        super(new URL[]{file.toURI().toURL()}, parent);
        this.classLoader = parent;
        this.moduleInfo = this.getModuleInfo(file);

        // Returning here leaves cloudModule null, so enable must not be called for this loader.
        if (this.moduleInfo == null) {
            Console.error("Could not load module.json from " + file.getName());
            return;
        }

        try {
            // Loading with initialize set to true runs the class's static initializers; asSubclass
            // throws ClassCastException when the main class does not extend CloudModule, and that
            // is caught below.
            final Class<? extends CloudModule> mainClass = Class.forName(this.moduleInfo.getMainClass(), true, this).asSubclass(CloudModule.class);
            // Class.newInstance needs an accessible no-argument constructor, otherwise
            // InstantiationException or IllegalAccessException is printed and cloudModule stays
            // null.
            this.cloudModule = mainClass.newInstance();
        } catch (final ClassNotFoundException | ClassCastException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    public void enable(final ModuleInfo moduleInfo,
                        final File dataFolder,
                        final EventManager eventManager,
                        final CommandManager commandManager,
                        final ServerJarManager serverJarManager,
                        final ModuleApi moduleApi) {
        // Precondition: loading succeeded, because cloudModule is dereferenced without a check;
        // CloudModule.enable itself ignores repeat calls.
        this.cloudModule.enable(moduleInfo, dataFolder, eventManager, commandManager, serverJarManager, moduleApi);
    }

    @Nullable
    private ModuleInfo getModuleInfo(@NonNull final File file) {
        // The jar is closed on every way out, a missing module.json included.
        try (final JarFile jarFile = new JarFile(file)) {
            final JarEntry jarEntry = jarFile.getJarEntry("module.json");
            // A jar without module.json yields null, which the constructor logs before stopping.
            if (jarEntry == null) return null;

            final InputStream fileInputStream = jarFile.getInputStream(jarEntry);
            // The reader uses the platform default charset.
            final BufferedReader br = new BufferedReader(new InputStreamReader(fileInputStream));
            final StringBuilder content = new StringBuilder();
            String line;
            // readLine strips line breaks; JSON treats them as whitespace, so the joined text
            // parses the same as the file.
            while ((line = br.readLine()) != null) {
                content.append(line);
            }
            br.close();

            try {
                final JsonObject jsonObject = JsonParser.parseReader(new StringReader(content.toString())).getAsJsonObject();
                // A missing key makes get return null and getAsString throw, and a nested object
                // or array throws too; the catch below turns either into a printed trace and null.
                final String name = jsonObject.get("name").getAsString();
                final String version = jsonObject.get("version").getAsString();
                final String main = jsonObject.get("main").getAsString();
                final String author = jsonObject.get("author").getAsString();

                if (name == null || version == null || main == null || author == null) {
                    return null;
                }

                // Arguments go in the order name, main, version, author, which differs from the
                // order the keys are read.
                return new ModuleInfo(name, main, version, author);
            } catch (final Exception e) {
                e.printStackTrace();
                return null;
            }
        } catch (final IOException e) {
            // Unlike JSON errors, failing to open or read the jar escapes the constructor as an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
