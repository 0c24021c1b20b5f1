/*
 * Validates template names, maps them to folders and files under a root directory, and builds
 * manifests of each folder's regular files. `file` calls `folder`, so a file path is only built
 * once the template name has passed `isValidName`. `manifest` walks the folder and gets each
 * digest from `sha256(Path, BasicFileAttributes)`, which shares the static `HASHES` cache across
 * all calls and threads. That cache is keyed by absolute normalized path and reused only while the
 * file's size and modification time stay the same.
 */
package de.tordalor.core.server.template;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class Templates {
    public static final String GLOBAL_SERVER = "global/server";
    public static final String GLOBAL_PROXY = "global/proxy";

    public static final Set<String> GLOBAL = Set.of(GLOBAL_SERVER, GLOBAL_PROXY);

    public static final String RESERVED_GROUP_NAME = "global";
    public static final String TEMPORARY_PREFIX = ".tordalor-";

    /**
     * Group names are 1 to 32 letters, digits, underscores or hyphens, so they can never contain a
     * slash.
     */
    private static final Pattern GROUP = Pattern.compile("[A-Za-z0-9_-]{1,32}");
    private static final Map<Path, Cached> HASHES = new ConcurrentHashMap<>();

    private Templates() {
    }

    public static boolean isValidName(final String template) {
        // `&&` binds tighter than `||`, so `GLOBAL` entries pass on their own. For example,
        // "global/server" is valid, "Lobby-1" is valid, "GLOBAL" fails the case-insensitive
        // reserved check, and "global/other" fails the pattern.
        return template != null && (GLOBAL.contains(template) || GROUP.matcher(template).matches() && !template.equalsIgnoreCase(RESERVED_GROUP_NAME));
    }

    public static Path folder(final Path root, final String template) {
        if (!isValidName(template)) {
            throw new IllegalArgumentException("Invalid template name " + template);
        }

        return root.resolve(template);
    }

    public static Path file(final Path root, final String template, final String relativePath) {
        final Path folder = folder(root, template).toAbsolutePath().normalize();

        // Backslashes, NUL, a leading slash and colons are refused before resolving. ".." segments
        // are allowed here and are checked after normalizing.
        if (relativePath == null || relativePath.isBlank() || relativePath.contains("\\")
                || relativePath.indexOf('\0') >= 0 || relativePath.startsWith("/") || relativePath.contains(":")) {
            throw new IllegalArgumentException("Invalid template file path " + relativePath);
        }

        final Path file = folder.resolve(relativePath).normalize();

        // For example, "a/../../x" normalizes outside the folder and "a/.." normalizes to the
        // folder itself; both are rejected, so the result always lies strictly inside the
        // template.
        if (!file.startsWith(folder) || file.equals(folder)) {
            throw new IllegalArgumentException("Template file path " + relativePath + " leaves its template");
        }

        return file;
    }

    public static Map<String, TemplateFile> manifest(final Path folder) throws IOException {
        final TreeMap<String, TemplateFile> files = new TreeMap<>();

        // A missing path or a non-directory gives an empty manifest instead of an exception.
        if (!Files.isDirectory(folder)) {
            return files;
        }

        Files.walkFileTree(folder, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attributes) throws IOException {
                // Non-regular entries and names starting with `TEMPORARY_PREFIX` are left out of
                // the manifest.
                if (attributes.isRegularFile() && !file.getFileName().toString().startsWith(TEMPORARY_PREFIX)) {
                    // Keys always use '/' as separator, and the `TreeMap` keeps them sorted by
                    // path.
                    final String relative = folder.relativize(file).toString().replace('\\', '/');

                    files.put(relative, new TemplateFile(attributes.size(), sha256(file, attributes)));
                }

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(final Path file, final IOException exception) {
                return FileVisitResult.CONTINUE;
            }
        });

        return files;
    }

    private static String sha256(final Path file, final BasicFileAttributes attributes) throws IOException {
        final Path key = file.toAbsolutePath().normalize();
        final long modified = attributes.lastModifiedTime().toMillis();
        final Cached cached = HASHES.get(key);

        // A cached hash is reused only when both size and modification millis match; otherwise the
        // file is read again and the entry is replaced.
        if (cached != null && cached.size() == attributes.size() && cached.modified() == modified) {
            return cached.sha256();
        }

        final String hash;

        try (final InputStream in = Files.newInputStream(file)) {
            hash = sha256(in);
        }

        HASHES.put(key, new Cached(attributes.size(), modified, hash));
        return hash;
    }

    public static String sha256(final InputStream in) throws IOException {
        final MessageDigest digest = newDigest();
        final byte[] buffer = new byte[65536];
        int read;

        while ((read = in.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }

        // 32 digest bytes become 64 lowercase hex characters.
        return HexFormat.of().formatHex(digest.digest());
    }

    public static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException exception) {
            // The Java platform requires SHA-256 support, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(exception);
        }
    }

    private record Cached(long size, long modified, String sha256) {
    }
}
