/*
 * Describes one server jar: its name, optional Minecraft and jar versions, server type, download
 * URL and how it is installed. The public constructors trim and check each text through the
 * private check helpers and throw a RuntimeException at the first that fails. custom() instead
 * builds a template-provided jar with no checks and no URL. getFullText joins the non-null name
 * parts into an upper-case key, and equals and hashCode compare all six properties, reading the
 * source through getSource.
 */
package de.tordalor.core.server.files;

import de.tordalor.core.server.ServerType;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Pattern;

import lombok.Getter;

import org.jetbrains.annotations.Nullable;

public class ServerJar implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String CUSTOM_ID = "CUSTOM";
    /**
     * Used with find(), so a text passes when it holds at least one letter or digit anywhere.
     */
    private static final Pattern ALLOWED = Pattern.compile("[A-Za-z0-9]");
    /**
     * Used with find() as well, so one digit or dot anywhere is enough.
     */
    private static final Pattern MC_VERSION = Pattern.compile("[0-9.]");
    private static final Pattern URL = Pattern.compile("https?://[-a-zA-Z0-9@:%._/+~#=]{1,256}.[a-zA-Z0-9()]{1,6}");

    @Getter
    protected String name;
    @Getter
    @Nullable
    protected String minecraftVersion;
    @Getter
    @Nullable
    protected String version;
    @Getter
    protected ServerType serverType;
    @Getter
    protected String downloadUrl;
    protected Source source = Source.DOWNLOAD;

    /**
     * Skips every check: downloadUrl, minecraftVersion and version stay null, so getFullText
     * yields just "CUSTOM".
     */
    public static ServerJar custom() {
        var serverJar = new ServerJar();
        serverJar.name = CUSTOM_ID;
        serverJar.serverType = ServerType.SERVER;
        serverJar.source = Source.CUSTOM;
        return serverJar;
    }

    private ServerJar() {

    }

    public ServerJar(String name, String minecraftVersion, ServerType serverType, String downloadUrl) throws RuntimeException {
        this(name, minecraftVersion, null, serverType, downloadUrl);
    }

    public ServerJar(String name, @Nullable String minecraftVersion, @Nullable String version, ServerType serverType, String downloadUrl) throws RuntimeException {
        this(name, minecraftVersion, version, serverType, downloadUrl, Source.DOWNLOAD);
    }

    /**
     * Checks run in field order, so the first bad argument decides the exception; the URL is
     * checked for every source, and a null source throws a NullPointerException from
     * requireNonNull.
     */
    public ServerJar(String name, @Nullable String minecraftVersion, @Nullable String version, ServerType serverType, String downloadUrl, Source source) throws RuntimeException {
        this.name = check(name);
        this.minecraftVersion = minecraftVersion == null ? null : checkMcVersion(minecraftVersion);
        this.version = version == null ? null : check(version);
        this.serverType = serverType;
        this.downloadUrl = checkUrl(downloadUrl);
        this.source = Objects.requireNonNull(source);
        // Tested after all fields are set, but throwing still leaves the caller without an object.
        if (source == Source.SPIGOT_BUILD_TOOLS && minecraftVersion == null) {
            throw new RuntimeException("BuildTools needs a Minecraft version");
        }
    }

    /**
     * How the jar is installed before the server starts, see {@link ServerJarInstaller}
     */
    public Source getSource() {
        // Null reads as DOWNLOAD; equals and hashCode go through this getter, so a null source and
        // a DOWNLOAD source count as equal.
        return source == null ? Source.DOWNLOAD : source;
    }

    /**
     * Matches the untrimmed text but stores it trimmed.
     */
    private String checkMcVersion(String text) throws RuntimeException {
        if (!MC_VERSION.matcher(text).find()) {
            throw new RuntimeException("ServerJar Minecraft version does not match '[0-9.]'");
        }
        return text.trim();
    }

    /**
     * Trims before matching, so text that is only whitespace fails and the stored value is the
     * trimmed text.
     */
    private String check(String text) throws RuntimeException {
        if (!ALLOWED.matcher(text.trim()).find()) {
            throw new RuntimeException("ServerJar parameters does not match '[A-Za-z0-9.]'");
        }
        return text.trim();
    }

    private String checkUrl(String url) throws RuntimeException {
        if (!URL.matcher(url).find()) {
            throw new RuntimeException("ServerJar url does not match to url");
        }
        return url.trim();
    }

    private boolean match(String string) {
        return string == null || ALLOWED.matcher(string).find();
    }

    private boolean matchMcVersion(String string) {
        return string == null || MC_VERSION.matcher(string).find();
    }

    private boolean matchUrl(String string) {
        return URL.matcher(string).find();
    }

    /**
     * Uses the same patterns as the constructor checks but returns false instead of throwing, and
     * lets a null name or version pass.
     */
    protected boolean checkAll() {
        return this.match(this.name)
                && this.matchMcVersion(this.minecraftVersion)
                && this.match(this.version)
                && this.matchUrl(this.downloadUrl);
    }

    /**
     * Dots become underscores and the result is upper-cased: name "jar", Minecraft "1.8.8" and
     * version "b2" give "JAR_1_8_8_B2", and without a version "JAR_1_8_8".
     */
    public String getFullText() {
        if (this.version == null && this.minecraftVersion == null) {
            return (this.name.replace(".", "_")).toUpperCase();
        } else if (this.version == null) {
            return (this.name.replace(".", "_") + "_" + this.minecraftVersion.replace(".", "_")).toUpperCase();
        } else if (this.minecraftVersion == null) {
            return (this.name.replace(".", "_") + "_" + this.version.replace(".", "_")).toUpperCase();
        }

        return (this.name.replace(".", "_") + "_" + this.minecraftVersion.replace(".", "_") + "_" + this.version.replace(".", "_")).toUpperCase();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        ServerJar serverJar = (ServerJar) o;
        return Objects.equals(this.name, serverJar.name) && Objects.equals(this.minecraftVersion, serverJar.minecraftVersion)
                && Objects.equals(this.version, serverJar.version) && this.serverType == serverJar.serverType
                && Objects.equals(this.downloadUrl, serverJar.downloadUrl) && this.getSource() == serverJar.getSource();
    }

    @Override
    public String toString() {
        // Leaves out the source, so jars that differ only by source print the same.
        return "ServerJar{" +
                "name='" + name + '\'' +
                ", minecraftVersion='" + minecraftVersion + '\'' +
                ", version='" + version + '\'' +
                ", serverType=" + serverType +
                ", downloadUrl='" + downloadUrl + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.minecraftVersion, this.version, this.serverType, this.downloadUrl, getSource());
    }

    public enum Source {
        /** A normal jar, the download url holds the file */
        DOWNLOAD,
        /** Spigot is built with BuildTools, needs a minecraftVersion, the download url is not used */
        SPIGOT_BUILD_TOOLS,
        /** The jar lies in the template already */
        CUSTOM
    }

}
