package de.tordalor.core.server.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Scans the Java installations available on this machine, see {@link JavaRuntime}.
 */
public final class JavaRuntimeScanner {

    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    private static final String JAVA = WINDOWS ? "java.exe" : "java";
    private static final Pattern VERSION_OUTPUT = Pattern.compile("version \"([^\"]+)\"");

    private final List<Path> extraFolders;

    /**
     * @param extraFolders folders in which Java installations live, either an installation itself or its parent
     */
    public JavaRuntimeScanner(Collection<Path> extraFolders) {
        this.extraFolders = List.copyOf(extraFolders);
    }

    /**
     * The runtimes of this machine, highest major version first.
     */
    public List<JavaRuntime> scan() {
        LinkedHashSet<Path> homes = new LinkedHashSet<>();
        candidateHomes().forEach(homes::add);
        Map<Path, JavaRuntime> runtimes = new LinkedHashMap<>();
        for (Path home : homes) {
            executableOf(home).ifPresent(executable -> {
                //homes linking to the same executable are described only once
                Path realExecutable = realPath(executable);
                // Keyed by the resolved path, so JAVA_HOME, a PATH link and a scanned folder
                // pointing at the same JDK yield one entry, the first home winning.
                if (!runtimes.containsKey(realExecutable)) describe(realExecutable).ifPresent(runtime -> runtimes.put(realExecutable, runtime));
            });
        }
        ArrayList<JavaRuntime> result = new ArrayList<>(runtimes.values());
        // Highest major first, then the full version compared as text in reverse, then the path,
        // so the order is stable between scans.
        result.sort(Comparator.comparingInt(JavaRuntime::major).reversed()
                .thenComparing(JavaRuntime::version, Comparator.reverseOrder())
                .thenComparing(JavaRuntime::executable));
        return result;
    }

    /**
     * Every folder that could be the home of a Java installation, symbolic links included, which {@link #executableOf} and
     * {@link #describe} later resolve or discard.
     */
    private Stream<Path> candidateHomes() {
        ArrayList<Path> homes = new ArrayList<>();
        // The running JVM comes first, so when links collapse it keeps its place ahead of equal
        // executables found later.
        homes.add(Path.of(System.getProperty("java.home")));

        Optional.ofNullable(System.getenv("JAVA_HOME")).filter(home -> !home.isBlank()).map(Path::of).ifPresent(homes::add);

        javaOnPath().ifPresent(homes::add);

        Path userHome = Path.of(System.getProperty("user.home"));
        ArrayList<Path> parents = new ArrayList<>(List.of(
                userHome,
                userHome.resolve(".jdks"),
                userHome.resolve(".sdkman/candidates/java")
        ));
        if (WINDOWS) {
            //the vendors install the JDKs into vendor folders directly under the program files folder
            for (String programFiles : new String[]{System.getenv("ProgramFiles"), System.getenv("ProgramFiles(x86)")})
                if (programFiles != null) for (String vendor : new String[]{"Java", "Eclipse Adoptium", "Eclipse Foundation",
                        "AdoptOpenJDK", "Microsoft", "Zulu", "Amazon Corretto", "BellSoft", "OpenJDK", "Semeru"})
                    parents.add(Path.of(programFiles, vendor));
        } else {
            parents.addAll(List.of(Path.of("/usr/lib/jvm"), Path.of("/usr/java"), Path.of("/usr/local/java"),
                    Path.of("/opt/java"), Path.of("/opt"), Path.of("/usr/local"), Path.of("/Library/Java/JavaVirtualMachines")));
        }

        //an entry is usually a single installation, its parent folder is searched, too, which covers both layouts
        for (Path folder : extraFolders) {
            homes.add(folder);
            parents.add(folder);
        }

        // Only direct subfolders are listed, one level deep; sorting keeps the candidate order
        // repeatable.
        for (Path parent : parents) homes.addAll(children(parent));
        return homes.stream();
    }

    private static List<Path> children(Path folder) {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> children = Files.list(folder)) {
            return children.filter(Files::isDirectory).sorted().toList();
        } catch (IOException | SecurityException exception) {
            return List.of();
        }
    }

    private static Optional<Path> javaOnPath() {
        String path = System.getenv("PATH");
        if (path == null) return Optional.empty();
        for (String folder : path.split(File.pathSeparator)) {
            if (folder.isBlank()) continue;
            Path javaExecutable;
            try {
                javaExecutable = Path.of(folder, JAVA);
            } catch (InvalidPathException exception) {
                //an entry that is no valid path, such as a quoted folder on Windows, is skipped
                continue;
            }
            if (Files.isExecutable(javaExecutable)) {
                //a link on the PATH is followed to the executable inside the installation
                Path real = realPath(javaExecutable);
                //.../jdk-17.0.2/bin/java is the executable, the home is the folder above, where the release file lies
                return Optional.ofNullable(real.getParent()).map(Path::getParent);
            }
        }
        return Optional.empty();
    }

    private static Optional<Path> executableOf(Path home) {
        //macOS JDK bundles put the executable into the contents folder
        for (Path candidate : List.of(home.resolve("bin").resolve(JAVA), home.resolve("Contents/Home/bin").resolve(JAVA)))
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) return Optional.of(candidate);
        return Optional.empty();
    }

    private static Path realPath(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException exception) {
            return path.toAbsolutePath().normalize();
        }
    }

    /**
     * The version out of the release file that every JDK installation brings, running the executable is only the fallback.
     */
    static Optional<JavaRuntime> describe(Path executable) {
        // Home is two levels above the executable, the same layout executableOf looks for.
        Path home = executable.getParent() == null ? null : executable.getParent().getParent();
        Path release = home == null ? null : home.resolve("release");
        if (release != null && Files.isRegularFile(release)) {
            try (BufferedReader reader = Files.newBufferedReader(release, StandardCharsets.UTF_8)) {
                Properties properties = new Properties();
                properties.load(reader);
                String version = unquote(properties.getProperty("JAVA_VERSION"));
                // A release file whose version has no readable major is not trusted and falls
                // through to running the executable.
                if (!version.isBlank() && JavaRuntime.majorOf(version) > 0)
                    return Optional.of(new JavaRuntime(executable.toString(), version, JavaRuntime.majorOf(version),
                            unquote(properties.getProperty("IMPLEMENTOR"))));
            } catch (IOException | IllegalArgumentException ignored) {
                //an unreadable release file falls back to running the executable
            }
        }
        return versionFromProcess(executable).map(version -> new JavaRuntime(executable.toString(), version,
                JavaRuntime.majorOf(version), ""));
    }

    private static Optional<String> versionFromProcess(Path executable) {
        try {
            Process process = new ProcessBuilder(executable.toString(), "-version").redirectErrorStream(true).start();
            // Output is read to the end before waiting, so a full pipe cannot block the child; the
            // timeout then only covers the exit after the stream closes.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return Optional.empty();
            }
            Matcher matcher = VERSION_OUTPUT.matcher(output);
            // The quoted part of a line like version "17.0.2" is captured, and rejected if no
            // major can be read from it.
            return matcher.find() && JavaRuntime.majorOf(matcher.group(1)) > 0 ? Optional.of(matcher.group(1)) : Optional.empty();
        } catch (IOException exception) {
            return Optional.empty();
        } catch (InterruptedException exception) {
            // The interrupt flag is restored so callers further up still see it.
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }

    private static String unquote(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        // Only a value quoted at both ends loses its quotes; a lone quote stays.
        return trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"") ? trimmed.substring(1, trimmed.length() - 1) : trimmed;
    }
}
