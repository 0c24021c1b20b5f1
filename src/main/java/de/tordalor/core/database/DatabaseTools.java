/*
 * Offers blocking maintenance helpers: a backup that writes a timestamped ZIP through SQL and
 * prunes older ones, and a copy that moves every object of the given classes from one connection
 * to another through their object handlers. Both wait on futures with join(), so they block the
 * calling thread until the database work is done.
 */
package de.tordalor.core.database;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Backup and migration helpers.
 */
public final class DatabaseTools {

    /**
     * Fields go from largest to smallest with zero padding, so sorting names as strings sorts
     * backups by time.
     */
    private static final DateTimeFormatter BACKUP_NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private DatabaseTools() {}

    /**
     * Writes a backup ZIP of the whole database into the folder and prunes older backups beyond {@code keep}.
     */
    public static Path backup(DatabaseConnection database, Path folder, int keep) throws IOException {
        Files.createDirectories(folder);
        String fileName = "tordalor-" + LocalDateTime.now().format(BACKUP_NAME) + ".zip";
        Path file = folder.resolve(fileName).toAbsolutePath();

        try {
            // Quotes in the path are doubled to keep the SQL string literal intact, e.g. it's
            // becomes it''s. BACKUP TO is an H2 command, so this needs an H2 database.
            database.execute("BACKUP TO '" + file.toString().replace("'", "''") + "'").join();
        } catch (RuntimeException exception) {
            // join() wraps failures in CompletionException, so the message is taken from the
            // innermost cause.
            throw new IOException("The backup failed: " + rootMessage(exception), exception);
        }

        try (Stream<Path> files = Files.list(folder)) {
            // Any file named tordalor-*.zip in the folder counts as a backup, not only files
            // written here; newest come first.
            List<Path> backups = files.filter(path -> path.getFileName().toString().matches("tordalor-.*\\.zip"))
                    .sorted(Comparator.<Path, String>comparing(path -> path.getFileName().toString()).reversed())
                    .toList();
            // With keep 3 and five backups, entries 3 and 4, the two oldest, are deleted. keep is
            // clamped, so zero or a negative value deletes every match, including the new file,
            // and a value above the count deletes nothing.
            for (Path old : backups.subList(Math.clamp(keep, 0, backups.size()), backups.size())) {
                Files.deleteIfExists(old);
            }
        }
        return file;
    }

    /**
     * Copies all listed tables from one database into the other. Refuses to write into a table that already
     * contains rows.
     *
     * @return the number of copied rows per table
     */
    public static Map<Class<?>, Integer> copy(DatabaseConnection from, DatabaseConnection to, List<Class<?>> tables) {
        DatabaseObjectHandler source = from.getObjectHandler();
        DatabaseObjectHandler target = to.getObjectHandler();

        // Every table is created and checked before any row is written, so a non-empty target
        // table stops the copy with nothing copied.
        for (Class<?> table : tables) {
            target.createTable(table).join();
            if (!target.getAllObjects(table).join().isEmpty()) {
                throw new IllegalStateException("The target already has data in the table of "
                        + table.getSimpleName() + "; copy only into an empty database");
            }
        }

        LinkedHashMap<Class<?>, Integer> counts = new LinkedHashMap<>();
        for (Class<?> table : tables) {
            ArrayList<?> rows = source.getAllObjects(table).join();
            for (Object row : rows) {
                // Rows are inserted one by one; after a failed row, the rows already written stay
                // in the target.
                if (!target.insertObject(row).join()) {
                    throw new IllegalStateException("A row of " + table.getSimpleName() + " could not be written");
                }
            }
            // Counts rows read from the source; the map keeps the order of the given list.
            counts.put(table, rows.size());
        }
        return counts;
    }

    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) current = current.getCause();
        return current.getMessage();
    }
}
