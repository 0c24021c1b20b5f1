/*
 * Stand-in for Spigot's BuildTools, served by StandInServer.java as BuildTools.jar. It is not part
 * of the library and compiles nothing: for a version it knows (one the stand-in hub has a
 * descriptor for, listed in versions.txt inside its jar) it writes a jar named --final-name into
 * --output-dir; for any other it fails with a message.
 *
 * java -jar BuildTools.jar --rev 1.21.4 --compile SPIGOT --nogui --output-dir DIR --final-name NAME
 */

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class BuildTools {

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--nogui")) continue;
            if (i + 1 >= args.length) fail("Missing value for " + args[i]);
            options.put(args[i], args[++i]);
        }
        String rev = options.get("--rev"), outputDir = options.get("--output-dir"), finalName = options.get("--final-name");
        if (rev == null || outputDir == null || finalName == null) fail("Usage: --rev VERSION --output-dir DIR --final-name NAME");
        // Spigot's BuildTools also accepts other --compile targets such as CRAFTBUKKIT; this stub
        // refuses anything but SPIGOT.
        if (!"SPIGOT".equals(options.getOrDefault("--compile", "SPIGOT"))) fail("Only SPIGOT can be compiled");

        List<String> known;
        try (InputStream in = BuildTools.class.getResourceAsStream("/versions.txt")) {
            known = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        }
        if (!known.contains(rev)) fail("Could not get version " + rev + ": no such version, known are " + known);

        System.out.println("Building Spigot " + rev);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, rev);
        Path jar = Files.createDirectories(Path.of(outputDir)).resolve(finalName);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("version.txt"));
            out.write(rev.getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("Saved as " + jar);
    }

    static void fail(String message) {
        System.out.println(message);
        System.exit(1);
    }
}
