/*
 * Builds the list of server jars a user can choose from: one custom entry, then Paper, Spigot,
 * Velocity and BungeeCord entries fetched from remote HTTP APIs while the constructor runs. Each
 * loader reads a version index, turns each usable version into a ServerJar and hands it to
 * addServerJar, which drops entries failing checkAll. The reload methods first remove every entry
 * with that name and then run the same loader again. A request or parse failure is printed and
 * leaves that source with fewer or no entries, without affecting the others.
 */
package de.tordalor.core.server.files;

import de.tordalor.bridge.libs.gson.JsonArray;
import de.tordalor.bridge.libs.gson.JsonElement;
import de.tordalor.bridge.libs.gson.JsonObject;
import de.tordalor.bridge.libs.gson.JsonParser;
import de.tordalor.core.server.ServerType;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerJarManager {

    private static final String SPIGOT_VERSIONS = "https://hub.spigotmc.org/versions/";
    private static final String BUNGEECORD_JENKINS = "https://hub.spigotmc.org/jenkins/job/BungeeCord/";
    /**
     * Captures the dotted numeric name of each descriptor link, so href="1.20.4.json" yields
     * 1.20.4, while a name containing any non-digit part does not match.
     */
    private static final Pattern SPIGOT_VERSION_LINK = Pattern.compile("href=\"(\\d+(?:\\.\\d+)+)\\.json\"");

    /**
     * Kept in insertion order and not synchronized; callers get copies through getServerJars.
     */
    private final ArrayList<ServerJar> serverJars;

    public ServerJarManager() {
        this.serverJars = new ArrayList<>();
        addDefaultValues();
    }

    /**
     * Matches on getFullText equality, and addServerJar never rejects duplicates, so several
     * entries may share one text.
     */
    public boolean hasServerJar(String fullText) {
        return this.serverJars.stream().anyMatch(serverJar -> serverJar.getFullText().equals(fullText));
    }

    public ServerJar getServerJar(String fullText) {
        // Throws NoSuchElementException when nothing matches, so callers should check hasServerJar
        // first.
        return this.serverJars.stream().filter(serverJar -> serverJar.getFullText().equals(fullText)).findAny().orElseThrow();
    }

    /**
     * A jar failing checkAll is not added and the caller only sees false.
     */
    public boolean addServerJar(ServerJar serverJar) {
        if(!serverJar.checkAll()) return false;
        this.serverJars.add(serverJar);
        return true;
    }

    public void removeServerJar(ServerJar serverJar) {
        // Removes every entry that equals the argument, not just the first.
        this.serverJars.removeIf(known -> known.equals(serverJar));
    }

    public ArrayList<ServerJar> getServerJars() {
        return new ArrayList<>(this.serverJars);
    }

    /**
     * The call order fixes the list order, custom first; each loader blocks on its requests.
     */
    private void addDefaultValues() {
        this.serverJars.add(ServerJar.custom());
        loadPaperJars();
        loadSpigotJars();
        loadVelocityJars();
        loadBungeeCordJar();
    }

    public void reloadBungeeCordJars() {
        // Removing before loading means a failed reload leaves no BungeeCord entry at all.
        this.serverJars.removeIf(serverJar -> serverJar.name.equals("BungeeCord"));
        loadBungeeCordJar();
    }

    private void loadBungeeCordJar() {
        try {
            // Redirects are followed, and the tree=number query limits the Jenkins answer to the
            // build number.
            HttpResponse<String> response = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()
                .send(HttpRequest.newBuilder(new URI(BUNGEECORD_JENKINS + "lastSuccessfulBuild/api/json?tree=number"))
                        .build(), HttpResponse.BodyHandlers.ofString());
            // The status code is not checked; a body without a number throws and is caught below.
            // A build number of 1234 gives the artifact URL under 1234/artifact/bootstrap/target/.
            int build = JsonParser.parseString(response.body()).getAsJsonObject().get("number").getAsInt();
            addServerJar(new ServerJar("BungeeCord", null, String.valueOf(build), ServerType.PROXY,
                    BUNGEECORD_JENKINS + build + "/artifact/bootstrap/target/BungeeCord.jar"));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void reloadPaperJars() {
        this.serverJars.removeIf(serverJar -> serverJar.name.equals("Paper"));
        loadPaperJars();
    }

    public void reloadSpigotJars() {
        this.serverJars.removeIf(serverJar -> serverJar.name.equals("Spigot"));
        loadSpigotJars();
    }

    public void reloadVelocityJars() {
        this.serverJars.removeIf(serverJar -> serverJar.name.equals("Velocity"));
        loadVelocityJars();
    }

    private void loadPaperJars() {
        String url = "https://fill.papermc.io/v3/projects/paper/versions";
        try {
            URI uri = new URI(url);
            HttpClient httpClient = HttpClient.newHttpClient();
            HttpRequest httpRequest = HttpRequest.newBuilder(uri).build();
            HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            JsonObject jsonTree = JsonParser.parseString(response.body()).getAsJsonObject();

            JsonArray versions = jsonTree.get("versions").getAsJsonArray();
            // Each version triggers its own blocking request, one after another.
            versions.forEach(versionElement -> {
                JsonObject versionObject = versionElement.getAsJsonObject();
                String versionName = versionObject.get("version").getAsJsonObject().get("id").getAsString();
                // Version ids containing a hyphen are skipped.
                if(!versionName.contains("-")) loadPaperVersion(versionName);
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void loadPaperVersion(String minecraftVersion) {
        try {
            HttpClient httpClient = HttpClient.newHttpClient();
            URI uri = new URI("https://fill.papermc.io/v3/projects/paper/versions/" + minecraftVersion + "/builds/latest");
            HttpRequest httpRequest = HttpRequest.newBuilder(uri).build();
            HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

            String download = getDownloadUrl(response);
            // A build without a default server download is skipped silently.
            if (download == null) return;

            ServerJar serverJar = new ServerJar("Paper", minecraftVersion, ServerType.SERVER, download);
            addServerJar(serverJar);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Lists the Spigot builds on the Spigot version index in descending order and keeps those the running JDK can build,
     * according to the Java version range in each build descriptor.
     */
    private void loadSpigotJars() {
        // Class file versions are the feature release plus 44, so Java 21 gives 65 and Java 8
        // gives 52.
        int javaClassVersion = Runtime.version().feature() + 44;
        try {
            HttpClient httpClient = HttpClient.newHttpClient();
            HttpResponse<String> index = httpClient.send(HttpRequest.newBuilder(new URI(SPIGOT_VERSIONS)).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 leaves Spigot without entries.
            if (index.statusCode() != 200) return;
            // The set removes duplicate links and sorts newest first by padded key, so 1.10 comes
            // before 1.9.
            TreeSet<String> versions = new TreeSet<>(Comparator.comparing(ServerJarManager::versionKey).reversed());
            Matcher matcher = SPIGOT_VERSION_LINK.matcher(index.body());
            while (matcher.find()) versions.add(matcher.group(1));

            //the descriptors are loaded in parallel
            List<CompletableFuture<String>> descriptors = versions.stream().map(buildVersion -> httpClient.sendAsync(
                    HttpRequest.newBuilder(URI.create(SPIGOT_VERSIONS + buildVersion + ".json")).build(),
                    HttpResponse.BodyHandlers.ofString())
                    .thenApply(response -> response.statusCode() == 200
                            && buildableWith(response.body(), javaClassVersion) ? buildVersion : null)
                    .exceptionally(throwable -> null)).toList();
            //the futures are iterated in build order, the newest compatible build is added first
            for (CompletableFuture<String> descriptor : descriptors) {
                // join never throws for a failed request or unparsable descriptor, because
                // exceptionally turned those into null.
                String version = descriptor.join();
                // The entry points at the descriptor URL rather than a jar, marked with the build
                // tools source.
                if (version != null) addServerJar(new ServerJar("Spigot", version, null, ServerType.SERVER,
                        SPIGOT_VERSIONS + version + ".json", ServerJar.Source.SPIGOT_BUILD_TOOLS));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Whether the given build descriptor allows building with the given class file version. A descriptor without a
     * two-entry {@code javaVersions} range is treated as Java 8 only.
     *
     * @return true when the class file version lies within the descriptor's range, or is Java 8 if no range is given
     */
    static boolean buildableWith(String descriptorJson, int javaClassVersion) {
        // A body that is not a JSON object throws here; loadSpigotJars maps that to null.
        JsonObject descriptor = JsonParser.parseString(descriptorJson).getAsJsonObject();
        // A range of [52, 65] accepts Java 8 through 21, both ends included.
        if (descriptor.get("javaVersions") instanceof JsonArray range && range.size() == 2) {
            return range.get(0).getAsInt() <= javaClassVersion && javaClassVersion <= range.get(1).getAsInt();
        }
        // A missing range, or one with other than two entries, accepts only class version 52.
        return javaClassVersion == 52; //Java 8
    }

    /** Pads every numeric part of a version so that the plain string order matches the numeric order, 1.9 before 1.10. */
    static String versionKey(String version) {
        StringBuilder key = new StringBuilder();
        // Each part becomes five digits, so 1.20.4 turns into 000010002000004; a non-numeric part
        // throws NumberFormatException.
        for (String part : version.split("\\.")) key.append(String.format("%05d", Integer.parseInt(part)));
        return key.toString();
    }

    private void loadVelocityJars() {
        String url = "https://fill.papermc.io/v3/projects/velocity/versions";
        try {
            URI uri = new URI(url);
            HttpClient httpClient = HttpClient.newHttpClient();
            HttpRequest httpRequest = HttpRequest.newBuilder(uri).build();
            HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            JsonObject jsonTree = JsonParser.parseString(response.body()).getAsJsonObject();

            JsonArray versions = jsonTree.get("versions").getAsJsonArray();
            // Unlike Paper, no version id is filtered out here.
            versions.forEach(versionElement -> {
                JsonObject versionObject = versionElement.getAsJsonObject();
                String versionName = versionObject.get("version").getAsJsonObject().get("id").getAsString();
                loadVelocityVersion(versionName);
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void loadVelocityVersion(String velocityVersion) {
        try {
            HttpClient httpClient = HttpClient.newHttpClient();
            URI uri = new URI("https://fill.papermc.io/v3/projects/velocity/versions/" + velocityVersion + "/builds/latest");
            HttpRequest httpRequest = HttpRequest.newBuilder(uri).build();
            HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

            String download = getDownloadUrl(response);
            if (download == null) return;

            // The version is passed as the third argument with the second null, as for BungeeCord,
            // while Paper passes its Minecraft version second.
            ServerJar serverJar = new ServerJar("Velocity", null, velocityVersion, ServerType.PROXY, download);
            addServerJar(serverJar);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Extracts the download URL found in PaperMCs project API v3.
     *
     * @param response the current response from a link like {@code https://fill.papermc.io/v3/projects/velocity/versions/3.3.0-SNAPSHOT/builds/latest}
     * @return download url or null, if the download could not be found
     */
    private static String getDownloadUrl(HttpResponse<String> response) {
        // Non-200 answers yield null so the caller skips that version.
        if (response.statusCode() != 200) return null;
        JsonElement jsonTree = JsonParser.parseString(response.body());
        if (!jsonTree.isJsonObject()) return null;
        // A missing key fails the instanceof check as well, returning null.
        if (!(jsonTree.getAsJsonObject().get("downloads") instanceof JsonObject downloads)) return null;
        if (!(downloads.get("server:default") instanceof JsonObject serverDownload)) return null;
        // A server download without a url field throws, which the calling loader catches and
        // prints.
        return serverDownload.get("url").getAsString();
    }

}
