/*
 * Derives a table layout by reflection from a class marked with @DatabaseData, then builds SQL
 * text and the parameters to bind for that table. The constructor checks every name, collects one
 * Column per non-static @DatabaseValue field (superclass fields first), allows at most one id
 * column and finds the no-argument constructor; every later method reads this fixed state. Each
 * Column carries a ValueCodec that converts field values to driver values and back. Statements
 * come out as Query records whose parameter list lines up with the '?' placeholders in order, and
 * createObject expects result rows in the same column order that the SELECT statements list.
 */
package de.tordalor.core.database;

import de.tordalor.core.database.anotations.DatabaseData;
import de.tordalor.core.database.anotations.DatabaseValue;
import de.tordalor.core.database.helper.QueryFilter;
import de.tordalor.core.database.helper.QueryType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TableMapping<T> {

    /**
     * Table and column names are pasted into SQL text, so they must be 1 to 64 letters, digits or
     * '_' and must not start with a digit: "player_data" passes, while "2nd" and "name-x" throw.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,63}");

    private final Class<T> type;
    private final String table;
    private final List<Column> columns;
    /**
     * The same columns keyed by exact, case-sensitive name, used to resolve the value names given
     * in filters.
     */
    private final Map<String, Column> columnsByName;
    /**
     * Null when no field sets id = true; update, deleteObject and selectById then throw through
     * requireId.
     */
    private final @Nullable Column id;
    private final Constructor<T> constructor;

    TableMapping(@NotNull Class<T> type) {
        this.type = type;

        // The class must carry @DatabaseData, and its tableName is checked the same way as every
        // column name.
        DatabaseData data = type.getAnnotation(DatabaseData.class);
        if (data == null)
            throw new IllegalArgumentException(type.getName() + " is not annotated with @DatabaseData");
        this.table = checkIdentifier(data.tableName(), type);

        List<Column> columns = new ArrayList<>();
        Column id = null;

        for (Field field : fieldsOf(type)) {
            DatabaseValue annotation = field.getAnnotation(DatabaseValue.class);
            if (annotation == null || Modifier.isStatic(field.getModifiers()))
                continue;

            // Lets Column.read and Column.write reach private fields.
            field.setAccessible(true);

            // A blank valueName falls back to the field name, and either one is checked against
            // IDENTIFIER.
            String columnName = checkIdentifier(
                    annotation.valueName().isBlank() ? field.getName() : annotation.valueName(),
                    type);
            Column column = new Column(columnName, field, annotation, new ValueCodec(field, annotation));
            columns.add(column);

            // A second id field throws instead of replacing the first one.
            if (annotation.id()) {
                if (id != null)
                    throw new IllegalArgumentException(type.getName() + " has more than one id column");
                id = column;
            }
        }

        if (columns.isEmpty())
            throw new IllegalArgumentException(type.getName() + " has no @DatabaseValue fields");

        this.columns = List.copyOf(columns);
        // Builds the name index; the merge function throws on a repeated name, for example when a
        // subclass and its superclass both declare an annotated field with the same name.
        // LinkedHashMap keeps column order for the list of known names in filterColumn's error
        // message.
        this.columnsByName = columns.stream().collect(Collectors.toMap(
                Column::name,
                column -> column,
                (first, second) -> {
                    throw new IllegalArgumentException(type.getName() + " uses the column " + first.name() + " twice");
                },
                LinkedHashMap::new
        ));
        this.id = id;

        try {
            // getDeclaredConstructor also finds a private constructor; createObject needs it to
            // build objects without arguments.
            this.constructor = type.getDeclaredConstructor();
            this.constructor.setAccessible(true);
        }
        catch (NoSuchMethodException exception) {
            throw new IllegalArgumentException(type.getName() + " needs a constructor without parameters", exception);
        }
    }

    /**
     * Walks up to, but not including, Object and inserts each class at the front, so for B extends
     * A the list is A, B and A's fields come first. Within one class the order is whatever
     * getDeclaredFields returns. This order fixes the column order of every statement and of the
     * rows createObject reads.
     */
    private static @NotNull List<Field> fieldsOf(@NotNull Class<?> type) {
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass())
            hierarchy.addFirst(current);

        List<Field> fields = new ArrayList<>();
        hierarchy.forEach(current -> fields.addAll(List.of(current.getDeclaredFields())));

        return fields;
    }

    /**
     * A null name or a pattern mismatch throws IllegalArgumentException naming the class; a valid
     * name comes back unchanged.
     */
    private static @NotNull String checkIdentifier(@Nullable String name, @NotNull Class<?> type) {
        if (name == null || !IDENTIFIER.matcher(name).matches())
            throw new IllegalArgumentException("Invalid table or column name '" + name + "' in " + type.getName()
                    + ": use letters, digits and '_'");
        return name;
    }

    /**
     * Wraps a name in backticks; every name used here has passed IDENTIFIER and so contains no
     * backtick itself.
     */
    private static @NotNull String quote(@NotNull String identifier) {
        return '`' + identifier + '`';
    }

    @NotNull Class<T> type() {
        return type;
    }

    @NotNull List<Column> columns() {
        return columns;
    }

    private @NotNull Column requireId() {
        if (id == null)
            throw new IllegalStateException(type.getName() + " has no id column (@DatabaseValue(id = true))");
        return id;
    }

    /**
     * Only an INT or LONG id that is not stored as JSON counts as generated: an Integer id gets
     * AUTO_INCREMENT and is left out of INSERT, while a UUID or String id has to be set by the
     * caller.
     */
    private boolean generatesId() {
        return id != null && id.codec().isInteger();
    }

    /**
     * Drops a generated id so the database assigns it; otherwise every column is inserted.
     */
    private @NotNull List<Column> insertColumns() {
        return generatesId() ? columns.stream().filter(column -> column != id).toList() : columns;
    }

    /**
     * The SELECT list in column order, which createObject relies on when it reads row[i].
     */
    private @NotNull String columnList() {
        return columns.stream().map(Column::quoted).collect(Collectors.joining(", "));
    }

    /**
     * Each column gets its SQL type from its codec. The id column is NOT NULL, plus AUTO_INCREMENT
     * when generated, and becomes the PRIMARY KEY; without an id the table has no key. IF NOT
     * EXISTS leaves an existing table untouched, so fields added later do not change it.
     */
    @NotNull String createTable() {
        List<String> definitions = new ArrayList<>();
        for (Column column : columns) {
            String definition = column.quoted() + ' ' + column.codec().sqlType();
            if (column == id)
                definition += generatesId() ? " NOT NULL AUTO_INCREMENT" : " NOT NULL";
            definitions.add(definition);
        }
        if (id != null)
            definitions.add("PRIMARY KEY (" + id.quoted() + ")");

        return "CREATE TABLE IF NOT EXISTS " + quote(table) + " (" + String.join(", ", definitions) + ")";
    }

    @NotNull String dropTable() {
        return "DROP TABLE IF EXISTS " + quote(table);
    }

    @NotNull Query insert(@NotNull Object object) {
        List<Column> insertColumns = insertColumns();

        // One placeholder per column, for 3 columns "?, ?, ?". insertColumns is empty when the only
        // column is a generated id, which gives "() VALUES ()".
        String sql = "INSERT INTO " + quote(table)
                + " (" + insertColumns.stream().map(Column::quoted).collect(Collectors.joining(", ")) + ")"
                + " VALUES (" + insertColumns.stream().map(column -> "?").collect(Collectors.joining(", ")) + ")";

        // Values are read in insertColumns order, so the i-th value binds the i-th '?'.
        return new Query(sql, insertColumns.stream().map(column -> column.read(object)).toList());
    }

    /**
     * True only for an INT or LONG id column, the case in which insert leaves the id out.
     */
    boolean hasGeneratedId() {
        return generatesId();
    }

    /**
     * Writes every non-id column and finds the row by id: for columns id, name, level the SQL is
     * UPDATE `t` SET `name` = ?, `level` = ? WHERE `id` = ? with parameters name, level and then
     * id, which is why the id value is appended last.
     */
    @NotNull Query update(@NotNull Object object) {
        Column idColumn = requireId();
        List<Column> setColumns = columns.stream().filter(column -> column != idColumn).toList();

        String sql = "UPDATE " + quote(table) + " SET "
                + setColumns.stream().map(column -> column.quoted() + " = ?").collect(Collectors.joining(", "))
                + " WHERE " + idColumn.quoted() + " = ?";

        List<Object> parameters = new ArrayList<>(setColumns.stream().map(column -> column.read(object)).toList());
        parameters.add(idColumn.read(object));

        return new Query(sql, parameters);
    }

    /**
     * Deletes the row whose id equals the object's current id value, read and encoded through the
     * id column.
     */
    @NotNull Query deleteObject(@NotNull Object object) {
        Column idColumn = requireId();

        return new Query(
                "DELETE FROM " + quote(table) + " WHERE " + idColumn.quoted() + " = ?",
                parameters(idColumn.read(object)));
    }

    /**
     * The given id goes through the id column's codec first, so a UUID key is bound as its string
     * form, just as insert stored it.
     */
    @NotNull Query selectById(@NotNull Object id) {
        Column idColumn = requireId();

        return new Query(
                "SELECT " + columnList() + " FROM " + quote(table) + " WHERE " + idColumn.quoted() + " = ?",
                parameters(idColumn.codec().encode(id)));
    }

    /**
     * Null or empty filters select the whole table; ORDER BY is allowed here.
     */
    @NotNull Query select(@NotNull QueryFilter @Nullable ... filters) {
        return appendFilters(new Query("SELECT " + columnList() + " FROM " + quote(table), List.of()), filters, true);
    }

    /**
     * Requires at least one filter that is not LIMIT or ORDER BY, so a call with no filters or
     * with only a LIMIT throws instead of emptying the table. ORDER BY filters also throw, in
     * appendFilters, because allowOrder is false.
     */
    @NotNull Query delete(@NotNull QueryFilter @Nullable ... filters) {
        boolean hasWhere = filters != null && Arrays.stream(filters).anyMatch(filter -> isWhere(filter.getType()));
        if (!hasWhere)
            throw new IllegalArgumentException("Refusing to delete from " + table + " without a WHERE filter");

        return appendFilters(new Query("DELETE FROM " + quote(table), List.of()), filters, false);
    }

    /**
     * A mutable one-element list that may hold null; List.of would throw on a null id value.
     */
    private static @NotNull List<Object> parameters(@Nullable Object value) {
        List<Object> parameters = new ArrayList<>();
        parameters.add(value);
        return parameters;
    }

    /**
     * Every QueryType other than LIMIT and the two ORDER BY types is treated as a WHERE condition.
     */
    private static boolean isWhere(@NotNull QueryType type) {
        return type != QueryType.LIMIT && type != QueryType.ORDER_BY_ASC && type != QueryType.ORDER_BY_DESC;
    }

    /**
     * Resolves a filter's value name to a mapped column; an unknown name throws and lists the
     * known names.
     */
    private @NotNull Column filterColumn(@NotNull QueryFilter filter) {
        Column column = columnsByName.get(filter.getValueName());
        if (column == null)
            throw new IllegalArgumentException("Unknown column '" + filter.getValueName() + "' for table " + table
                    + ", known columns: " + columnsByName.keySet());
        return column;
    }

    /**
     * Builds an instance with the no-argument constructor, then writes row[i] into columns.get(i).
     * The row must follow the columnList order, and a shorter row throws
     * ArrayIndexOutOfBoundsException. Conversion failures arrive from Column.write as
     * IllegalStateException.
     */
    @NotNull T createObject(Object @NotNull [] row) {
        try {
            T object = constructor.newInstance();
            for (int i = 0; i < columns.size(); i++)
                columns.get(i).write(object, row[i]);
            return object;
        }
        catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not create " + type.getName() + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * The key goes through the id codec, so a Long key from the driver is narrowed when the id
     * field is an int.
     */
    void setGeneratedId(@NotNull Object object, @NotNull Object key) {
        requireId().write(object, key);
    }

    /**
     * Clauses are collected by kind and appended as WHERE, then ORDER BY, then LIMIT, whatever
     * order the filters came in. Conditions are joined with AND, ORDER BY keys keep their filter
     * order, and of several LIMIT filters the last one wins. For LIMIT 10 followed by a condition
     * on name, the SQL ends in WHERE `name` <syntax> ? LIMIT 10 and one parameter is added.
     */
    private @NotNull Query appendFilters(@NotNull Query query, @NotNull QueryFilter @Nullable [] filters,
                                         boolean allowOrder) {
        if (filters == null || filters.length == 0)
            return query;

        StringBuilder sql = new StringBuilder(query.sql());
        List<Object> parameters = new ArrayList<>(query.parameters());

        List<String> where = new ArrayList<>();
        List<String> order = new ArrayList<>();
        Integer limit = null;

        for (QueryFilter filter : filters) {
            switch (filter.getType()) {
                case LIMIT -> {
                    // Negative and non-numeric values throw, zero is accepted, and large values
                    // are capped: 5000000000 becomes 2147483647. The limit is appended as text,
                    // not bound as a parameter.
                    if (!(filter.getValue() instanceof Number number) || number.longValue() < 0)
                        throw new IllegalArgumentException("LIMIT needs a positive number, got " + filter.getValue());
                    limit = (int) Math.min(number.longValue(), Integer.MAX_VALUE);
                }
                case ORDER_BY_ASC, ORDER_BY_DESC -> {
                    if (!allowOrder)
                        throw new IllegalArgumentException("ORDER BY is not supported here");
                    Column column = filterColumn(filter);
                    order.add(column.quoted() + (filter.getType() == QueryType.ORDER_BY_DESC ? " DESC" : " ASC"));
                }
                default -> {
                    Column column = filterColumn(filter);
                    // A null value never becomes a parameter for these two types: WHERE_EQUALS_TO
                    // turns into IS NULL and WHERE_MORE_OR_LESS_THAN into IS NOT NULL. Any other
                    // type with a null value binds null.
                    if (filter.getValue() == null && filter.getType() == QueryType.WHERE_EQUALS_TO)
                        where.add(column.quoted() + " IS NULL");
                    else if (filter.getValue() == null && filter.getType() == QueryType.WHERE_MORE_OR_LESS_THAN)
                        where.add(column.quoted() + " IS NOT NULL");
                    else {
                        where.add(column.quoted() + ' ' + filter.getType().getSqlSyntax() + " ?");
                        // The filter value goes through the column codec, so a filter on an
                        // Instant or enum column binds the same form that insert wrote.
                        parameters.add(column.codec().encode(filter.getValue()));
                    }
                }
            }
        }

        if (!where.isEmpty())
            sql.append(" WHERE ").append(String.join(" AND ", where));
        if (!order.isEmpty())
            sql.append(" ORDER BY ").append(String.join(", ", order));
        if (limit != null)
            sql.append(" LIMIT ").append(limit);

        return new Query(sql.toString(), parameters);
    }

    /**
     * One mapped field together with its checked column name, its annotation and the codec derived
     * from both.
     */
    record Column(@NotNull String name, @NotNull Field field, @NotNull DatabaseValue annotation,
                  @NotNull ValueCodec codec) {

        @NotNull String quoted() {
            return TableMapping.quote(name);
        }

        /**
         * Reads the field by reflection and encodes it for the driver.
         */
        @Nullable Object read(@NotNull Object object) {
            try {
                return codec.encode(field.get(object));
            }
            catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }

        /**
         * Decodes a row value into the field. Access errors and conversion RuntimeExceptions, such
         * as text that is not a valid UUID, are rethrown with the column and field named.
         */
        void write(@NotNull Object object, @Nullable Object databaseValue) {
            try {
                field.set(object, codec.decode(databaseValue));
            }
            catch (IllegalAccessException | RuntimeException exception) {
                throw new IllegalStateException("Could not read column " + name + " into "
                        + field.getDeclaringClass().getSimpleName() + '.' + field.getName()
                        + ": " + exception.getMessage(), exception);
            }
        }
    }

    /**
     * SQL text plus positional parameters; the parameter list may contain null.
     */
    record Query(@NotNull String sql, @NotNull List<Object> parameters) {
    }
}
