/*
 * Tests DatabaseTools on embedded H2 databases. backup writes a zip of the database into a folder
 * and prunes older timestamped archives down to a kept count. copy moves every row of the listed
 * classes into another database, and that database must be empty.
 */
package de.tordalor.core.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tordalor.core.database.DatabaseConnectionTest.Entry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseToolsTest {

    /**
     * Opens a named H2 database and drops the Entry table, so each test starts without it.
     */
    static DatabaseConnection embedded(String name) {
        DatabaseConnection connection = new DatabaseConnection(new DatabaseCredentials(DatabaseCredentials.H2, "", 0, "", "", name));
        connection.open();
        connection.getObjectHandler().dropTable(Entry.class).join();
        return connection;
    }

    @Test
    void backupsAreWrittenAndPruned(@TempDir Path folder) throws Exception {
        DatabaseConnection database = embedded("tools_backup");
        try {
            database.getObjectHandler().createTable(Entry.class).join();
            // Two archives named like backups and one unrelated zip. With a keep count of 2, the
            // new backup and the newer planted archive remain and the older one is removed.
            // notes.zip stays because its name does not follow the backup pattern.
            Files.writeString(folder.resolve("tordalor-2020-01-01_00-00-00.zip"), "old");
            Files.writeString(folder.resolve("tordalor-2021-01-01_00-00-00.zip"), "newer");
            Files.writeString(folder.resolve("notes.zip"), "not a backup");

            Path backup = DatabaseTools.backup(database, folder, 2);
            try (ZipFile zip = new ZipFile(backup.toFile())) {
                assertTrue(zip.size() > 0);
            }
            try (Stream<Path> files = Files.list(folder)) {
                assertEquals(List.of("notes.zip", "tordalor-2021-01-01_00-00-00.zip", backup.getFileName().toString()),
                    files.map(file -> file.getFileName().toString()).sorted().toList());
            }
        } finally {
            database.close();
        }
    }

    @Test
    void rowsAreCopiedOnlyIntoAnEmptyDatabase() {
        DatabaseConnection from = embedded("tools_from"), to = embedded("tools_to");
        try {
            from.getObjectHandler().createTable(Entry.class).join();
            from.getObjectHandler().insertObject(new Entry("alpha", 1)).join();
            from.getObjectHandler().insertObject(new Entry("beta", 2)).join();

            // copy returns the number of rows copied for each class: two Entry rows here.
            assertEquals(Map.of(Entry.class, 2), DatabaseTools.copy(from, to, List.of(Entry.class)));
            assertEquals(List.of("alpha", "beta"), DatabaseConnectionTest.names(to.getObjectHandler()));
            // A second copy into the target, which now holds rows, must throw
            // IllegalStateException.
            assertThrows(IllegalStateException.class, () -> DatabaseTools.copy(from, to, List.of(Entry.class)));
        } finally {
            from.close();
            to.close();
        }
    }
}
