/*
 * Maps classes to tables through one TableMapping per class, kept in a concurrent cache. Each
 * operation builds SQL with the mapping, hands it to the connection's update, insert or query, and
 * turns the result into a boolean, objects or nothing. attempt() turns runtime exceptions thrown
 * while building the SQL into failed futures, so errors reach callers only through the returned
 * future.
 */
package de.tordalor.core.database;

import de.tordalor.core.database.helper.QueryFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class DatabaseObjectHandler {

    private final Map<Class<?>, TableMapping<?>> mappings = new ConcurrentHashMap<>();
    private final DatabaseConnection databaseConnection;

    protected DatabaseObjectHandler(DatabaseConnection databaseConnection) {
        this.databaseConnection = databaseConnection;
    }

    @SuppressWarnings("unchecked")
    private <T> TableMapping<T> mapping(Class<T> clazz) {
        // The mapping for a class is built once and then reused; the cast holds because each value
        // is built from its own key class.
        return (TableMapping<T>) this.mappings.computeIfAbsent(clazz, TableMapping::new);
    }

    /**
     * Only RuntimeException is caught; errors still propagate directly.
     */
    private static <R> CompletableFuture<R> attempt(Supplier<CompletableFuture<R>> step) {
        try {
            return step.get();
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    public CompletableFuture<Boolean> createTable(Class<?> clazz) {
        // The update count is ignored: success always yields true, and a failure completes the
        // future exceptionally rather than with false.
        return attempt(() -> this.databaseConnection.update(new TableMapping.Query(this.mapping(clazz).createTable(), List.of()))
                .thenApply(changed -> true));
    }

    public CompletableFuture<Boolean> createTable(Object object) {
        // Uses the runtime class, so a subclass instance maps to its own table.
        return this.createTable(object.getClass());
    }

    public CompletableFuture<Boolean> dropTable(Class<?> clazz) {
        return attempt(() -> {
            // The SQL is built before the cache entry goes, and the entry is removed before the
            // statement runs, so even a failed drop leaves a fresh mapping for the next use.
            String sql = this.mapping(clazz).dropTable();
            this.mappings.remove(clazz);
            return this.databaseConnection.update(new TableMapping.Query(sql, List.of()))
                    .thenApply(changed -> true);
        });
    }

    public CompletableFuture<Boolean> dropTable(Object object) {
        return this.dropTable(object.getClass());
    }

    public <T> CompletableFuture<ArrayList<T>> getAllObjects(Class<T> clazz) {
        return getDataFromClass(clazz);
    }

    /** Returns the entry with the given id, or fails if there is none. */
    public <T> CompletableFuture<T> getObjectWithID(Class<T> clazz, Number id) {
        return attempt(() -> {
            TableMapping<T> mapping = this.mapping(clazz);
            return this.databaseConnection.query(mapping.selectById(id))
                    .thenApply(rows -> {
                        if (rows.isEmpty()) {
                            // Thrown inside thenApply, so the future fails with a
                            // CompletionException wrapping this exception. With several matching
                            // rows, only the first is used.
                            throw new IllegalStateException("There is no " + clazz.getName() + " with id " + id);
                        }
                        return mapping.createObject(rows.getFirst());
                    });
        });
    }

    public CompletableFuture<Boolean> deleteObject(Object object) {
        // No matching row gives false, not a failure; true needs at least one affected row.
        return attempt(() -> this.databaseConnection.update(this.mapping(object.getClass()).deleteObject(object))
                .thenApply(deleted -> deleted > 0));
    }

    public CompletableFuture<Boolean> updateObject(Object object) {
        return attempt(() -> this.databaseConnection.update(this.mapping(object.getClass()).update(object))
                .thenApply(updated -> updated > 0));
    }

    public CompletableFuture<Boolean> insertObject(Object object) {
        return attempt(() -> {
            TableMapping<?> mapping = this.mapping(object.getClass());
            return this.databaseConnection.insert(mapping.insert(object)).thenApply(key -> {
                // For mappings without a generated id, the returned key is ignored and the insert
                // counts as done.
                if (mapping.hasGeneratedId()) {
                    // Without a generated key the insert counts as failed.
                    if (key == null) return false;
                    // Writes the new key back into the given object.
                    mapping.setGeneratedId(object, key);
                }
                return true;
            });
        });
    }

    /** Deletes the entries of the class matching the filter. */
    public <T> CompletableFuture<Void> deleteDataFromClass(Class<T> clazz, QueryFilter... filter) {
        // The number of deleted rows is dropped; the future completes with null.
        return attempt(() -> this.databaseConnection.update(this.mapping(clazz).delete(filter))
                .thenAccept(deleted -> {}));
    }

    public <T> CompletableFuture<ArrayList<T>> getDataFromClass(Class<T> clazz, QueryFilter... filter) {
        return attempt(() -> {
            TableMapping<T> mapping = this.mapping(clazz);
            return this.databaseConnection.query(mapping.select(filter))
                    .thenApply(rows -> {
                        // Sized to the row count; objects keep the order in which the rows were
                        // returned.
                        ArrayList<T> result = new ArrayList<>(rows.size());
                        rows.forEach(row -> result.add(mapping.createObject(row)));
                        return result;
                    });
        });
    }
}
