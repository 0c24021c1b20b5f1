/*
 * Compiles a small module at test time against the folder or jar that holds CloudModule and packs
 * it into a jar with a module.json. The jar is then loaded through ModuleClassLoader. The first
 * test enables the module and checks that its onEnable registered a command and a listener through
 * the managers it was given. The second test shows that a module.json missing a key, or a jar with
 * no module.json, yields no ModuleInfo and no module.
 */
package de.tordalor.core.api.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.tordalor.core.api.events.EventManager;
import de.tordalor.core.command.CommandMethodPair;
import de.tordalor.core.command.CommandRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleClassLoaderTest {

    /**
     * onEnable registers the module itself as both the owner and the holder of its commands, so
     * unregistering the module would remove "greet".
     */
    static final String MODULE = """
        package greeter;

        import de.tordalor.core.command.CommandMethod;

        public class GreeterModule extends de.tordalor.core.api.module.CloudModule {
            public void onEnable() {
                getCommandManager().registerCommands(this, this);
                getEventManager().registerEvent(this);
            }
            public void onDisable() {
            }
            public void onReload() {
            }
            @CommandMethod("greet")
            void greet() {
            }
        }
        """;

    static File jar(Path folder, String moduleJson) throws Exception {
        Path source = folder.resolve("src/greeter/GreeterModule.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, MODULE);
        Path classes = Files.createDirectories(folder.resolve("classes"));
        // Converting the code source URI to a Path also handles encoded characters in the
        // location.
        String classPath = Path.of(CloudModule.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // Null streams make the compiler use the standard streams; 0 means the source compiled
        // without errors.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath, "-d", classes.toString(), source.toString()));

        File jar = folder.resolve("greeter.jar").toFile();
        // Try-with-resources finishes the jar before anything reads it.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
            out.putNextEntry(new JarEntry("module.json"));
            out.write(moduleJson.getBytes(StandardCharsets.UTF_8));
            // The entry path matches the package, so the loader can find the class by its binary
            // name.
            out.putNextEntry(new JarEntry("greeter/GreeterModule.class"));
            out.write(Files.readAllBytes(classes.resolve("greeter/GreeterModule.class")));
        }
        return jar;
    }

    @Test
    void aModuleJarIsLoadedAndEnabledWithTheManagers(@TempDir Path folder) throws Exception {
        // The key is "main", yet getMainClass returns its value, so the loader reads mainClass
        // from that key.
        File jar = jar(folder, "{\"name\":\"Greeter\",\"version\":\"1.0\",\"main\":\"greeter.GreeterModule\",\"author\":\"tester\"}");
        // The test's class loader is the parent, so shared types such as CloudModule are the ones
        // the test uses, and the cast in getCloudModule works.
        ModuleClassLoader loader = new ModuleClassLoader(jar, getClass().getClassLoader());
        assertEquals("greeter.GreeterModule", loader.getModuleInfo().getMainClass());
        CommandRegistry registry = new CommandRegistry();
        EventManager events = new EventManager();

        loader.enable(loader.getModuleInfo(), folder.toFile(), events, registry.getCommandManager(), null, null);

        CloudModule module = loader.getCloudModule();
        // The module class is defined by the ModuleClassLoader itself, not by its parent.
        assertEquals(loader, module.getClass().getClassLoader());
        assertEquals("Greeter", module.getModuleInfo().getName());
        assertEquals(events, module.getEventManager());
        assertEquals(List.of("greet"), registry.getCommands().stream().map(CommandMethodPair::getPattern).toList());
        // The command holder is recorded under the module that owns it.
        assertEquals(List.of(module), List.copyOf(registry.getCommandManager().getRegisteredCommands().get(module)));
    }

    @Test
    void aJarWithoutModuleJsonOrWithoutAKeyLeavesNoModule(@TempDir Path folder) throws Exception {
        // This module.json lacks "version", so nothing is loaded.
        ModuleClassLoader loader = new ModuleClassLoader(jar(folder, "{\"name\":\"Greeter\",\"main\":\"greeter.GreeterModule\",\"author\":\"tester\"}"),
            getClass().getClassLoader());
        assertNull(loader.getModuleInfo());
        assertNull(loader.getCloudModule());

        File plain = folder.resolve("plain.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(plain.toPath()))) {
            // An entry with no content; the jar is valid but has no module.json.
            out.putNextEntry(new JarEntry("readme.txt"));
        }
        assertNull(new ModuleClassLoader(plain, getClass().getClassLoader()).getModuleInfo());
    }
}
