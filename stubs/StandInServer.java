/*
 * Stand-in for the download servers of the server jar catalog: fill.papermc.io and
 * fill-data.papermc.io (Paper and Velocity) and hub.spigotmc.org (the Spigot version index, its
 * descriptors, BungeeCord's Jenkins and BuildTools). It is not part of the library.
 *
 * An HTTPS file server on 127.0.0.1 that answers each request with the file
 * <root>/www/<host>/<path>; a folder answers with its file "index", a missing file with 404. The
 * query string is ignored. BuildTools.jar is built at start from <root>/BuildTools.java.
 *
 * Start:  java stubs/StandInServer.java [root, default stubs] [port, default 443]
 * Client: -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/stand-in.p12
 *         -Djavax.net.ssl.trustStorePassword=stand-in
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.tools.ToolProvider;

public class StandInServer {

    static final char[] PASSWORD = "stand-in".toCharArray();
    static final String BUILD_TOOLS_PATH = "hub.spigotmc.org/jenkins/job/BuildTools/lastSuccessfulBuild/artifact/target/BuildTools.jar";

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args.length > 0 ? args[0] : "stubs").toAbsolutePath();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Path www = root.resolve("www").normalize();
        Path buildTools = buildTools(root, www);

        KeyStore keyStore = KeyStore.getInstance(root.resolve("stand-in.p12").toFile(), PASSWORD);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
                Path file = www.resolve(host + exchange.getRequestURI().getPath()).normalize();
                if (Files.isDirectory(file)) file = file.resolve("index");
                if (file.equals(www.resolve(BUILD_TOOLS_PATH))) file = buildTools;
                if (!file.startsWith(www) && !file.equals(buildTools) || !Files.isRegularFile(file)) {
                    send(exchange, 404, ("Not found: " + host + exchange.getRequestURI().getPath()).getBytes());
                } else {
                    send(exchange, 200, Files.readAllBytes(file));
                }
            }
        });
        server.start();
        System.out.println("Stand-in download servers on https://127.0.0.1:" + port + " serving " + www);
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Compiles the stand-in BuildTools into a jar; the versions it knows are those whose
     * descriptors the stand-in hub serves.
     */
    static Path buildTools(Path root, Path www) throws IOException {
        Path work = Files.createTempDirectory("stand-in-buildtools");
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", work.toString(), root.resolve("BuildTools.java").toString()) != 0)
            throw new IllegalStateException("BuildTools.java does not compile");
        String versions;
        try (Stream<Path> descriptors = Files.list(www.resolve("hub.spigotmc.org/versions"))) {
            versions = descriptors.map(path -> path.getFileName().toString()).filter(name -> name.endsWith(".json"))
                .map(name -> name.substring(0, name.length() - ".json".length())).sorted().collect(Collectors.joining("\n"));
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "BuildTools");
        Path jar = work.resolve("BuildTools.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("BuildTools.class"));
            out.write(Files.readAllBytes(work.resolve("BuildTools.class")));
            out.putNextEntry(new JarEntry("versions.txt"));
            out.write(versions.getBytes());
        }
        return jar;
    }
}
