/*
 * Runs one CRUD scenario against an embedded H2 database and against a local MySQL server. Entry
 * is mapped through the DatabaseData and DatabaseValue annotations. DatabaseObjectHandler creates
 * its table, inserts four rows, reads one back and updates it. It then queries with each
 * comparison filter, ordering and a limit, deletes rows and drops the table. Every handler call
 * returns a future that is joined, so failures surface as CompletionException. The MySQL case
 * needs a reachable server with the given credentials.
 */
package de.tordalor.core.database;

import static de.tordalor.core.database.helper.QueryType.LIMIT;
import static de.tordalor.core.database.helper.QueryType.ORDER_BY_ASC;
import static de.tordalor.core.database.helper.QueryType.ORDER_BY_DESC;
import static de.tordalor.core.database.helper.QueryType.WHERE_EQUALS_TO;
import static de.tordalor.core.database.helper.QueryType.WHERE_LESS_OR_EQUALS_THAN;
import static de.tordalor.core.database.helper.QueryType.WHERE_LESS_THAN;
import static de.tordalor.core.database.helper.QueryType.WHERE_MORE_OR_EQUALS_THAN;
import static de.tordalor.core.database.helper.QueryType.WHERE_MORE_OR_LESS_THAN;
import static de.tordalor.core.database.helper.QueryType.WHERE_MORE_THAN;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tordalor.core.database.anotations.DatabaseData;
import de.tordalor.core.database.anotations.DatabaseValue;
import de.tordalor.core.database.helper.QueryFilter;
import de.tordalor.core.database.helper.QueryType;
import de.tordalor.core.server.ServerType;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DatabaseConnectionTest {

    /**
     * Covers many column kinds: a generated long id, a length-limited string, a renamed UUID
     * column, an enum, a byte array, a nullable Instant, a LocalDate, a boolean and a nested
     * generic map.
     */
    @DatabaseData(tableName = "job_entries")
    static class Entry {
        @DatabaseValue(id = true) long id;
        @DatabaseValue(length = 32) String name;
        @DatabaseValue int level;
        @DatabaseValue(valueName = "owner_id") UUID owner;
        @DatabaseValue ServerType type;
        @DatabaseValue byte[] data;
        @DatabaseValue(canBeNull = true) Instant created;
        @DatabaseValue LocalDate day;
        @DatabaseValue boolean active;
        @DatabaseValue Map<String, List<Integer>> scores;

        Entry() {
        }

        /**
         * Every other field is derived from name and level, so reads can be predicted. owner is a
         * UUID built from the name, and active is true only above level 1, so alpha alone is
         * inactive.
         */
        Entry(String name, int level) {
            this.name = name;
            this.level = level;
            this.owner = UUID.nameUUIDFromBytes(name.getBytes());
            this.type = ServerType.PROXY;
            this.data = new byte[]{1, 2, 3};
            this.created = Instant.parse("2026-01-02T03:04:05Z");
            this.day = LocalDate.of(2026, 1, 2);
            this.active = level > 1;
            this.scores = Map.of("wins", List.of(level, 7));
        }
    }

    static DatabaseConnection open(String type) {
        // H2 needs only a database name; host, user and password stay empty and the port is zero.
        DatabaseConnection connection = new DatabaseConnection(type.equals(DatabaseCredentials.H2)
            ? new DatabaseCredentials(DatabaseCredentials.H2, "", 0, "", "", "job_test")
            : new DatabaseCredentials(DatabaseCredentials.MYSQL, "127.0.0.1", 3306, "root", "", "test"));
        connection.open();
        return connection;
    }

    /**
     * Runs a filtered query and keeps only the names, in the order the rows come back.
     */
    static List<String> names(DatabaseObjectHandler handler, QueryFilter... filters) {
        return handler.getDataFromClass(Entry.class, filters).join().stream().map(entry -> entry.name).toList();
    }

    static QueryFilter filter(QueryType type, String column, Object value) {
        return new QueryFilter(type, column, value);
    }

    @ParameterizedTest
    @ValueSource(strings = {DatabaseCredentials.H2, DatabaseCredentials.MYSQL})
    void objectsAreStoredQueriedUpdatedAndDeleted(String type) {
        DatabaseConnection connection = open(type);
        try {
            DatabaseObjectHandler handler = connection.getObjectHandler();
            // Dropping first clears any table left by an earlier run; its result is ignored
            // because the table may not exist.
            handler.dropTable(Entry.class).join();
            assertTrue(handler.createTable(Entry.class).join());
            List<Entry> entries = new ArrayList<>();
            for (String name : List.of("alpha", "beta", "gamma", "delta")) {
                // Levels run 1 to 4 in list order, and insertObject writes the generated id back
                // into the object, giving ids 1 to 4.
                Entry entry = new Entry(name, entries.size() + 1);
                assertTrue(handler.insertObject(entry).join());
                entries.add(entry);
            }
            assertEquals(List.of(1L, 2L, 3L, 4L), entries.stream().map(entry -> entry.id).toList());

            Entry read = handler.getObjectWithID(Entry.class, 2).join();
            // All fields except the byte array are compared in one list; the array is checked
            // separately because arrays compare by identity in equals.
            assertEquals(List.of("beta", 2, UUID.nameUUIDFromBytes("beta".getBytes()), ServerType.PROXY, Instant.parse("2026-01-02T03:04:05Z"), LocalDate.of(2026, 1, 2), true, Map.of("wins", List.of(2, 7))),
                List.of(read.name, read.level, read.owner, read.type, read.created, read.day, read.active, read.scores));
            assertArrayEquals(new byte[]{1, 2, 3}, read.data);

            read.name = "bravo";
            // Clearing the nullable created column makes bravo the only row where it is null.
            read.created = null;
            assertTrue(handler.updateObject(read).join());
            // An equals filter with null matches null columns, and the not-equal filter with null
            // matches every other row.
            assertEquals(List.of("bravo"), names(handler, filter(WHERE_EQUALS_TO, "created", null)));
            assertEquals(List.of("alpha", "gamma", "delta"), names(handler, filter(WHERE_MORE_OR_LESS_THAN, "created", null)));
            // With alpha 1, bravo 2, gamma 3 and delta 4: below 2 is alpha, at most 2 adds bravo,
            // and above 3 is only delta.
            assertEquals(List.of("alpha"), names(handler, filter(WHERE_LESS_THAN, "level", 2)));
            assertEquals(List.of("alpha", "bravo"), names(handler, filter(WHERE_LESS_OR_EQUALS_THAN, "level", 2)));
            assertEquals(List.of("delta"), names(handler, filter(WHERE_MORE_THAN, "level", 3)));
            // Filters combine: level at least 3, ordered by level descending, gives delta before
            // gamma.
            assertEquals(List.of("delta", "gamma"), names(handler, filter(WHERE_MORE_OR_EQUALS_THAN, "level", 3), filter(ORDER_BY_DESC, "level", null)));
            assertEquals(List.of("alpha", "bravo", "delta"), names(handler, filter(WHERE_MORE_OR_LESS_THAN, "name", "gamma"), filter(ORDER_BY_ASC, "name", null)));
            // UUID and enum filter values match their stored form, and both conditions must hold.
            assertEquals(List.of("gamma"), names(handler, filter(WHERE_EQUALS_TO, "owner_id", UUID.nameUUIDFromBytes("gamma".getBytes())), filter(WHERE_EQUALS_TO, "type", ServerType.PROXY)));
            // LIMIT ignores the column name and caps the result at two rows.
            assertEquals(2, names(handler, filter(LIMIT, "", 2)).size());

            // Deleting alpha by object and every row above level 3, which is delta, leaves bravo
            // and gamma.
            assertTrue(handler.deleteObject(entries.getFirst()).join());
            handler.deleteDataFromClass(Entry.class, filter(WHERE_MORE_THAN, "level", 3)).join();
            assertEquals(List.of("bravo", "gamma"), names(handler));
            // A delete with LIMIT fails with an IllegalArgumentException, which the joined future
            // wraps.
            CompletionException refused = assertThrows(CompletionException.class, () -> handler.deleteDataFromClass(Entry.class, filter(LIMIT, "", 1)).join());
            assertInstanceOf(IllegalArgumentException.class, refused.getCause());
            // An unknown column and a missing id both fail the future instead of returning an
            // empty result.
            assertThrows(CompletionException.class, () -> handler.getDataFromClass(Entry.class, filter(WHERE_EQUALS_TO, "missing", 1)).join());
            assertThrows(CompletionException.class, () -> handler.getObjectWithID(Entry.class, 99).join());
            // Deleting a row that is already gone reports false.
            assertFalse(handler.deleteObject(entries.getFirst()).join());
            assertTrue(handler.dropTable(Entry.class).join());
        } finally {
            connection.close();
        }
    }
}
