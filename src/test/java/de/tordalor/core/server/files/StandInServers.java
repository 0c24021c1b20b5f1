/*
 * A JUnit extension that runs the local download server script in its own JVM around a test class.
 * It takes the script's folder from the stubs system property and waits until the first output
 * line says the server is up.
 */
package de.tordalor.core.server.files;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** Starts and stops stubs/StandInServer.java, the stand-in for the download servers, around a test class. */
final class StandInServers implements BeforeAllCallback, AfterAllCallback {

    /**
     * One process per extension instance, alive from beforeAll to afterAll.
     */
    private Process process;

    @Override
    public void beforeAll(ExtensionContext context) throws IOException {
        Path stubs = Path.of(System.getProperty("stubs"));
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            stubs.resolve("StandInServer.java").toString(), stubs.toString()).redirectErrorStream(true).start();
        // Blocks until the child prints its first line; error output is merged, so a startup
        // failure shows up as this line in the exception.
        String ready = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (ready == null || !ready.startsWith("Stand-in download servers")) {
            // Stops the process before throwing, so a failed start does not leave it running.
            afterAll(context);
            throw new IOException("The stand-in download servers did not start: " + ready);
        }
    }

    @Override
    public void afterAll(ExtensionContext context) {
        process.destroy();
        // Waits until the process has exited, so no server outlives the test class.
        process.onExit().join();
    }
}
