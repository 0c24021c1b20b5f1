/*
 * Runs JDBC work for the rest of the package on a connection pool, which is either built from
 * credentials by open() or passed in ready. Each call borrows its own pooled connection on a
 * virtual-thread executor and returns a CompletableFuture, so callers never block on SQL. The
 * package-private update, insert and query take a TableMapping.Query for the object handler, while
 * the public execute and get methods take raw SQL. With credentials, open() must run before any
 * call, and close() ends both the executor and the pool.
 */
package de.tordalor.core.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

import lombok.Getter;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Nullable;

public class DatabaseConnection {

    /** Blocking JDBC runs here. Virtual threads are cheap and exactly for blocking IO. */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    /**
     * Null when a ready DataSource was given; open() then has nothing to build.
     */
    private final @Nullable DatabaseCredentials credentials;
    @Getter @Nullable private DataSource dataSource;
    @Getter private final DatabaseObjectHandler objectHandler;

    public DatabaseConnection(DatabaseCredentials credentials) {
        this.credentials = credentials;
        this.objectHandler = new DatabaseObjectHandler(this);
    }

    /** A ready pool instead of credentials. */
    public DatabaseConnection(DataSource dataSource) {
        this.credentials = null;
        this.dataSource = dataSource;
        this.objectHandler = new DatabaseObjectHandler(this);
    }

    public void open() {
        // A connection made from a DataSource already has its pool, so open() does nothing.
        if (credentials == null) return;
        try {
            // If pool creation throws, dataSource stays as it was (null on a first call), and
            // every later call fails with the "no database connection" SQLException.
            this.dataSource = new HikariDataSource(createConfig(credentials));
        } catch (Exception exception) {
            exception.printStackTrace();
            System.err.println("Could not connect to database\n" +
                    "\tDatabase credentials wrong?\n" +
                    "\tNo database bound to port?");
        }
    }

    private static HikariConfig createConfig(DatabaseCredentials credentials) {
        HikariConfig config = new HikariConfig();
        config.setPoolName("tordaLor-database");
        config.setJdbcUrl(credentials.jdbcUrl());
        // Only a type of "h2", in any case, counts as embedded; null or any other type takes the
        // MySQL branch with user, password and driver set.
        if (credentials.isEmbedded()) {
            // Embedded H2: a small pool, no user or driver settings.
            config.setMaximumPoolSize(4);
        } else {
            config.setUsername(credentials.getUser());
            config.setPassword(credentials.getPassword());
            config.setDriverClassName("com.mysql.cj.jdbc.Driver");
        }
        return config;
    }

    public void close() {
        // shutdown() rejects new tasks but does not wait for running ones; a later call makes
        // supplyAsync throw RejectedExecutionException directly instead of returning a future.
        this.executor.shutdown();
        // Also closes a DataSource passed to the constructor, not only the pool built by open(),
        // as long as it is AutoCloseable.
        if (this.dataSource instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /** Runs the block on an own connection from the pool and moves it off the calling thread. */
    private <R> CompletableFuture<R> submit(SqlTask<R> task) {
        // The field is read once into a local, and a missing pool turns into a failed future
        // instead of a NullPointerException.
        DataSource source = this.dataSource;
        if (source == null) {
            return CompletableFuture.failedFuture(new SQLException("There is no database connection"));
        }
        return CompletableFuture.supplyAsync(() -> {
            // try-with-resources returns the connection to the pool even when the task throws, and
            // no transaction spans two calls because each task has its own connection.
            try (Connection connection = source.getConnection()) {
                return task.run(connection);
            } catch (SQLException exception) {
                // SQLException is checked, so it is wrapped; join() throws this
                // CompletionException, and get() reports the SQLException as the cause.
                throw new CompletionException(exception);
            }
        }, this.executor);
    }

    /** A JDBC block that may throw an SQLException. */
    @FunctionalInterface
    private interface SqlTask<R> {
        R run(Connection connection) throws SQLException;
    }

    /**
     * JDBC parameters are 1-based: list element 0 binds to the first "?", element 1 to the second.
     * An empty list binds nothing.
     */
    private static void bind(PreparedStatement statement, List<?> parameters) throws SQLException {
        for (int index = 0; index < parameters.size(); index++) {
            statement.setObject(index + 1, parameters.get(index));
        }
    }

    /** UPDATE/DELETE – the value is the number of affected rows. */
    CompletableFuture<Integer> update(TableMapping.Query query) {
        return submit(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(query.sql())) {
                bind(statement, query.parameters());
                return statement.executeUpdate();
            }
        });
    }

    /** INSERT – the value is the generated key, i.e. the new id. */
    CompletableFuture<Object> insert(TableMapping.Query query) {
        return submit(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(query.sql(), Statement.RETURN_GENERATED_KEYS)) {
                bind(statement, query.parameters());
                statement.executeUpdate();
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    // Only the first column of the first key row is read; null when the driver
                    // returns no key, which insertObject treats as failure for generated ids.
                    return keys.next() ? keys.getObject(1) : null;
                }
            }
        });
    }

    /** SELECT – the rows in column order. */
    CompletableFuture<List<Object[]>> query(TableMapping.Query query) {
        return submit(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(query.sql())) {
                bind(statement, query.parameters());
                try (ResultSet resultSet = statement.executeQuery()) {
                    // The column count is read once so every row array has the same length, with
                    // index 0 holding column 1. No rows gives an empty list, never null.
                    int columns = resultSet.getMetaData().getColumnCount();
                    List<Object[]> rows = new ArrayList<>();
                    while (resultSet.next()) {
                        Object[] row = new Object[columns];
                        for (int index = 0; index < columns; index++) {
                            row[index] = resultSet.getObject(index + 1);
                        }
                        rows.add(row);
                    }
                    return rows;
                }
            }
        });
    }

    /**
     * The string is sent without binding. The result is true when the first result is a ResultSet
     * and false for an update count; any rows are not read.
     */
    public CompletableFuture<Boolean> execute(@Language("SQL") String query) {
        return submit(connection -> {
            try (Statement statement = connection.createStatement()) {
                return statement.execute(query);
            }
        });
    }

    /**
     * A call with no extra arguments resolves to the one-argument overload above, so this one
     * always prepares the statement.
     */
    public CompletableFuture<Boolean> execute(@Language("SQL") String query, Object... parameters) {
        return submit(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                bind(statement, Arrays.asList(parameters));
                return statement.execute();
            }
        });
    }

    /**
     * keys is the number of columns read from each generated-key row, all rows flattened into one
     * array: two inserted rows with keys 1 give [id1, id2], with keys 2 give [r1c1, r1c2, r2c1,
     * r2c2]. A keys value above the key column count fails the future.
     */
    public CompletableFuture<Object[]> executeAndGet(@Language("SQL") String query, int keys, Object... parameters) {
        return submit(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
                bind(statement, Arrays.asList(parameters));
                statement.executeUpdate();
                try (ResultSet resultSet = statement.getGeneratedKeys()) {
                    List<Object> values = new ArrayList<>();
                    while (resultSet.next()) {
                        for (int index = 0; index < keys; index++) {
                            values.add(resultSet.getObject(index + 1));
                        }
                    }
                    return values.toArray();
                }
            }
        });
    }

    /**
     * Values are looked up by column label and flattened row by row: labels {"name", "age"} over
     * two rows give [name1, age1, name2, age2]; no rows give an empty array.
     */
    public CompletableFuture<Object[]> get(@Language("SQL") String query, String[] labels, Object... parameters) {
        return submit(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                bind(statement, Arrays.asList(parameters));
                try (ResultSet resultSet = statement.executeQuery()) {
                    List<Object> values = new ArrayList<>();
                    while (resultSet.next()) {
                        for (String label : labels) {
                            values.add(resultSet.getObject(label));
                        }
                    }
                    return values.toArray();
                }
            }
        });
    }

    public CompletableFuture<Object[]> get(@Language("SQL") String query, String[] labels) {
        // The empty array goes in as the varargs array itself, so nothing is bound.
        return get(query, labels, new Object[0]);
    }

}
