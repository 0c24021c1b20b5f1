/*
 * Tests finding installed Java runtimes. One test scans this machine's JDK folder. The other
 * describes a single executable from its release file or, when that gives no usable version, from
 * the version line the executable prints.
 */
package de.tordalor.core.server.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaRuntimeScannerTest {

    @Test
    void theJdksOfThisMachineAreFoundOnceEachHighestFirst() {
        // Depends on the machine: /usr/lib/jvm must hold the running JDK's version and a Java 17.
        List<JavaRuntime> runtimes = new JavaRuntimeScanner(List.of(Path.of("/usr/lib/jvm"))).scan();
        assertEquals(Runtime.version().feature(), runtimes.getFirst().major());
        assertTrue(runtimes.stream().anyMatch(runtime -> runtime.major() == 17), runtimes::toString);
        // Each executable is listed only once.
        assertEquals(runtimes.size(), runtimes.stream().map(JavaRuntime::executable).distinct().count());
        for (int i = 1; i < runtimes.size(); i++)
            assertTrue(runtimes.get(i - 1).major() >= runtimes.get(i).major());
    }

    @Test
    void versionsComeFromTheReleaseFileOrTheExecutable(@TempDir Path folder) throws Exception {
        // The old 1.x scheme yields the number after "1.", newer versions the first number, and
        // text without digits yields 0.
        assertEquals(List.of(8, 21, 0), List.of(JavaRuntime.majorOf("1.8.0_402"), JavaRuntime.majorOf("21.0.1+12"), JavaRuntime.majorOf("abc")));

        Path java = Files.createDirectories(folder.resolve("jdk/bin")).resolve("java");
        // A shell script prints a version line to standard error, as java -version does, so the
        // fallback can run without a real JDK.
        Files.writeString(java, "#!/bin/sh\necho 'openjdk version \"11.0.2\" 2019-01-15' >&2\n");
        Files.setPosixFilePermissions(java, PosixFilePermissions.fromString("rwxr-xr-x"));
        Files.writeString(folder.resolve("jdk/release"), "JAVA_VERSION=\"1.8.0_402\"\nIMPLEMENTOR=\"Temurin\"\n");
        // The release file takes precedence: its JAVA_VERSION and IMPLEMENTOR fill the record, not
        // the script's 11.0.2.
        assertEquals(new JavaRuntime(java.toString(), "1.8.0_402", 8, "Temurin"), JavaRuntimeScanner.describe(java).orElseThrow());

        // an unreadable release version falls back to running the executable
        Files.writeString(folder.resolve("jdk/release"), "JAVA_VERSION=\"unknown\"\n");
        // The release file now has no IMPLEMENTOR line, so the vendor is empty.
        assertEquals(new JavaRuntime(java.toString(), "11.0.2", 11, ""), JavaRuntimeScanner.describe(java).orElseThrow());
    }
}
