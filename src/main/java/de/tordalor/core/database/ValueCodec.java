/*
 * Maps one field's Java type to an SQL column type and converts values in both directions between
 * the field and the JDBC driver. The constructor fixes a Kind once: JSON when the annotation asks
 * for it, otherwise one derived from the field type, with any type not listed also falling back to
 * JSON. sqlType, encode and decode all switch on that Kind, so a new Kind has to be handled in
 * each switch. decode accepts several driver representations per Kind, such as numbers given as
 * text or dates given as strings, and JSON columns can also read older Java-serialized blobs
 * through a class filter.
 */
package de.tordalor.core.database;

import de.tordalor.bridge.libs.gson.Gson;
import de.tordalor.bridge.libs.gson.GsonBuilder;
import de.tordalor.bridge.libs.gson.JsonParseException;
import de.tordalor.bridge.libs.gson.TypeAdapter;
import de.tordalor.bridge.libs.gson.stream.JsonReader;
import de.tordalor.bridge.libs.gson.stream.JsonToken;
import de.tordalor.bridge.libs.gson.stream.JsonWriter;
import de.tordalor.core.database.anotations.DatabaseValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts one field to its column value and back. The column type and the conversion are derived from the field
 * type and the {@link DatabaseValue}.
 */
final class ValueCodec {

    /**
     * The conversion category chosen once per field; the primitive and boxed forms of a type share
     * a Kind.
     */
    private enum Kind {
        STRING, INT, LONG, SHORT, BYTE, DOUBLE, FLOAT, BOOLEAN, BYTES, UUID, ENUM,
        TIMESTAMP, SQL_DATE, INSTANT, LOCAL_DATE_TIME, LOCAL_DATE, JSON
    }

    /**
     * Gson for fields stored as JSON. Instant, LocalDateTime and LocalDate are written as ISO strings, Timestamp as
     * epoch milliseconds.
     */
    static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeAdapter(Instant.class, isoAdapter(Instant::parse))
            .registerTypeAdapter(LocalDateTime.class, isoAdapter(LocalDateTime::parse))
            .registerTypeAdapter(LocalDate.class, isoAdapter(LocalDate::parse))
            .registerTypeAdapter(Timestamp.class, new TimestampAdapter())
            .create();

    /**
     * Filter for values written with {@link java.io.ObjectOutputStream}. Only JDK collection classes and value types
     * are accepted, everything else is rejected.
     */
    private static final ObjectInputFilter LEGACY_FILTER = ObjectInputFilter.Config.createFilter(
            "maxdepth=32;maxrefs=1000000;maxarray=10000000;"
                    + "java.lang.*;java.util.*;java.time.*;java.math.*;java.sql.Timestamp;java.sql.Date;!*"
    );

    /**
     * Compared with the first two bytes of binary content in isJavaSerialized to tell serialized
     * objects apart from JSON bytes.
     */
    private static final byte[] JAVA_SERIALIZATION_MAGIC = {(byte) 0xAC, (byte) 0xED};

    private final Class<?> type;
    /**
     * Kept so that JSON conversion preserves type arguments, such as the element type of a
     * List<String> field.
     */
    private final Type genericType;
    private final Kind kind;
    /**
     * The declared length from the annotation; only STRING columns use it.
     */
    private final int length;

    ValueCodec(@NotNull Field field, @NotNull DatabaseValue annotation) {
        this.type = field.getType();
        this.genericType = field.getGenericType();
        this.length = annotation.length();
        // serializeAsJson takes precedence over the field type, so even a String or int field can
        // be stored as JSON.
        this.kind = annotation.serializeAsJson() ? Kind.JSON : kindOf(type);
    }

    /**
     * Exact class checks in a fixed order; any type not listed, including char, collections and
     * custom classes, falls back to JSON.
     */
    private static @NotNull Kind kindOf(@NotNull Class<?> type) {
        if (type == String.class)
            return Kind.STRING;
        if (type == int.class || type == Integer.class)
            return Kind.INT;
        if (type == long.class || type == Long.class)
            return Kind.LONG;
        if (type == short.class || type == Short.class)
            return Kind.SHORT;
        if (type == byte.class || type == Byte.class)
            return Kind.BYTE;
        if (type == double.class || type == Double.class)
            return Kind.DOUBLE;
        if (type == float.class || type == Float.class)
            return Kind.FLOAT;
        if (type == boolean.class || type == Boolean.class)
            return Kind.BOOLEAN;
        if (type == byte[].class)
            return Kind.BYTES;
        if (type == UUID.class)
            return Kind.UUID;
        if (type.isEnum())
            return Kind.ENUM;
        if (type == Timestamp.class)
            return Kind.TIMESTAMP;
        if (type == Date.class)
            return Kind.SQL_DATE;
        if (type == Instant.class)
            return Kind.INSTANT;
        if (type == LocalDateTime.class)
            return Kind.LOCAL_DATE_TIME;
        if (type == LocalDate.class)
            return Kind.LOCAL_DATE;
        return Kind.JSON;
    }

    /**
     * Numeric id columns get an auto increment, everything else has to be set by hand.
     */
    boolean isInteger() {
        // SHORT and BYTE are numeric too but return false here, so an id of those types is not
        // generated.
        return kind == Kind.INT || kind == Kind.LONG;
    }

    @NotNull String sqlType() {
        return switch (kind) {
            // length picks the text type: 0 or a negative value gives VARCHAR(1), 100 gives
            // VARCHAR(100), 1000 gives TEXT and 70000 gives LONGTEXT.
            case STRING -> length <= 255
                    ? "VARCHAR(" + Math.max(length, 1) + ')'
                    : length <= 65535 ? "TEXT" : "LONGTEXT";
            case INT -> "INT";
            case LONG -> "BIGINT";
            case SHORT -> "SMALLINT";
            case BYTE -> "TINYINT";
            case DOUBLE -> "DOUBLE";
            case FLOAT -> "FLOAT";
            case BOOLEAN -> "BOOLEAN";
            case BYTES -> "LONGBLOB";
            case UUID -> "VARCHAR(36)";
            // Wide enough for the longest constant toString, and never below 64: constants of up
            // to 64 characters give VARCHAR(64), while one of 80 characters gives VARCHAR(80).
            case ENUM -> "VARCHAR(" + Math.max(64, Arrays.stream(type.getEnumConstants())
                    .mapToInt(constant -> constant.toString().length())
                    .max()
                    .orElse(0)) + ')';
            // Three fraction digits keep milliseconds.
            case TIMESTAMP, INSTANT, LOCAL_DATE_TIME -> "DATETIME(3)";
            case SQL_DATE, LOCAL_DATE -> "DATE";
            case JSON -> "LONGTEXT";
        };
    }

    /**
     * @return the value the driver sets for a (possibly null) field value.
     */
    @Nullable Object encode(@Nullable Object value) {
        // Null maps to SQL NULL for every Kind, before any cast is attempted.
        if (value == null)
            return null;

        // Only values the driver may not bind directly are changed: UUID and enum become text
        // through toString, java.time values become java.sql types and JSON fields become a JSON
        // string. Strings, numbers, booleans, byte arrays and the java.sql types pass through
        // unchanged.
        return switch (kind) {
            case UUID -> value.toString();
            case ENUM -> value.toString();
            case INSTANT -> Timestamp.from((Instant) value);
            // Timestamp.valueOf reads the LocalDateTime in the JVM's default time zone, and decode
            // converts back in the same zone, so the value round-trips.
            case LOCAL_DATE_TIME -> Timestamp.valueOf((LocalDateTime) value);
            case LOCAL_DATE -> Date.valueOf((LocalDate) value);
            case JSON -> GSON.toJson(value, genericType);
            default -> value;
        };
    }

    /**
     * @return the field value for a column value of the result row.
     */
    Object decode(Object value) {
        // SQL NULL becomes the field type's default: zero or false for primitives and null
        // otherwise, since a primitive field cannot hold null.
        if (value == null)
            return defaultValue();

        return switch (kind) {
            case STRING -> text(value);
            // Narrowing has no range check: a long 4294967297 read into an int field yields 1.
            case INT -> number(value).intValue();
            case LONG -> number(value).longValue();
            case SHORT -> number(value).shortValue();
            case BYTE -> number(value).byteValue();
            case DOUBLE -> number(value).doubleValue();
            case FLOAT -> number(value).floatValue();
            // A Boolean is taken as is, and any non-zero number is true. For text, "1" or "true"
            // in any letter case is true, and every other text, such as "yes", is false.
            case BOOLEAN -> value instanceof Boolean bool ? bool
                    : value instanceof Number number ? number.intValue() != 0
                    : "1".equals(text(value)) || Boolean.parseBoolean(text(value));
            case BYTES -> bytes(value);
            case UUID -> value instanceof UUID uuid ? uuid : UUID.fromString(text(value));
            // Matches either name() or toString(), since encode stores toString.
            case ENUM -> enumConstant(text(value));
            case TIMESTAMP -> Timestamp.from(instant(value));
            case SQL_DATE -> Date.valueOf(localDate(value));
            case INSTANT -> instant(value);
            case LOCAL_DATE_TIME -> value instanceof LocalDateTime dateTime
                    ? dateTime
                    : Timestamp.from(instant(value)).toLocalDateTime();
            case LOCAL_DATE -> localDate(value);
            case JSON -> json(value);
        };
    }

    /**
     * @return the field value for a column that is null, depending on the field type.
     */
    private @Nullable Object defaultValue() {
        // Wrapper and reference types keep null.
        if (!type.isPrimitive())
            return null;
        if (type == boolean.class)
            return false;
        // char has no Kind of its own, so its default is handled before the switch.
        if (type == char.class)
            return (char) 0;
        return switch (kind) {
            case INT -> 0;
            case LONG -> 0L;
            case SHORT -> (short) 0;
            case BYTE -> (byte) 0;
            case DOUBLE -> 0.0D;
            case FLOAT -> 0.0F;
            default -> null;
        };
    }

    /**
     * Values that are not numbers are converted: true gives 1, false gives 0, and " 42 " is
     * trimmed and parsed as 42. Text that cannot be parsed throws NumberFormatException.
     */
    private static @NotNull Number number(@NotNull Object value) {
        if (value instanceof Number number)
            return number;
        if (value instanceof Boolean bool)
            return bool ? 1 : 0;
        return new BigDecimal(text(value).trim());
    }

    /**
     * Reads a whole Clob, whose getSubString counts from 1, decodes byte arrays as UTF-8 and uses
     * toString for anything else; an SQLException is rethrown unchecked.
     */
    private static @NotNull String text(@NotNull Object value) {
        try {
            if (value instanceof Clob clob)
                return clob.getSubString(1, (int) clob.length());
        }
        catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }

        if (value instanceof byte[] bytes)
            return new String(bytes, StandardCharsets.UTF_8);
        return value.toString();
    }

    /**
     * The binary counterpart of text: a Blob is read whole, a byte array is returned as is, and
     * anything else is encoded as UTF-8 text.
     */
    private static byte @NotNull [] bytes(@NotNull Object value) {
        try {
            if (value instanceof Blob blob)
                return blob.getBytes(1, (int) blob.length());
        }
        catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }

        if (value instanceof byte[] bytes)
            return bytes;
        return text(value).getBytes(StandardCharsets.UTF_8);
    }

    private @NotNull Enum<?> enumConstant(@NotNull String name) {
        for (Object constant : type.getEnumConstants()) {
            Enum<?> enumConstant = (Enum<?>) constant;
            if (enumConstant.name().equals(name) || enumConstant.toString().equals(name))
                return enumConstant;
        }
        throw new IllegalArgumentException("No " + type.getSimpleName() + " constant " + name);
    }

    /**
     * Timestamp is matched before java.util.Date, which it extends, so Timestamp.toInstant keeps
     * its nanoseconds. A number counts as epoch milliseconds, and LocalDateTime and LocalDate are
     * read in the default time zone. Any other text must have the Timestamp.valueOf form, with a
     * space between date and time, or IllegalArgumentException is thrown.
     */
    private static @NotNull Instant instant(@NotNull Object value) {
        return switch (value) {
            case Timestamp timestamp -> timestamp.toInstant();
            case java.util.Date date -> date.toInstant();
            case Instant instant -> instant;
            case LocalDateTime dateTime -> Timestamp.valueOf(dateTime).toInstant();
            case OffsetDateTime dateTime -> dateTime.toInstant();
            case ZonedDateTime dateTime -> dateTime.toInstant();
            case LocalDate date -> Timestamp.valueOf(date.atStartOfDay()).toInstant();
            case Number millis -> Instant.ofEpochMilli(millis.longValue());
            default -> Timestamp.valueOf(text(value)).toInstant();
        };
    }

    private static @NotNull LocalDate localDate(@NotNull Object value) {
        return switch (value) {
            case java.sql.Date date -> date.toLocalDate();
            case LocalDate date -> date;
            case LocalDateTime dateTime -> dateTime.toLocalDate();
            // Longer text, such as a DATETIME string, is cut to its first ten characters, the date
            // part, before LocalDate.parse.
            case String text -> LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text);
            // Any other value goes through instant and is converted back in the default time zone.
            default -> Timestamp.from(instant(value)).toLocalDateTime().toLocalDate();
        };
    }

    private @Nullable Object json(@NotNull Object value) {
        String json;

        // Binary content that starts with the serialization header is read as an old
        // Java-serialized value, and other bytes are taken as UTF-8 JSON. Text columns go straight
        // to Gson.
        if (value instanceof byte[] || value instanceof Blob) {
            byte[] bytes = bytes(value);
            if (isJavaSerialized(bytes))
                return legacy(bytes);
            json = new String(bytes, StandardCharsets.UTF_8);
        }
        else
            json = text(value);

        try {
            return GSON.fromJson(json, genericType);
        }
        catch (JsonParseException exception) {
            throw new IllegalStateException("Invalid JSON for " + genericType.getTypeName() + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * Arrays shorter than two bytes never match and are treated as JSON.
     */
    private static boolean isJavaSerialized(byte @NotNull [] bytes) {
        return bytes.length >= 2 && bytes[0] == JAVA_SERIALIZATION_MAGIC[0] && bytes[1] == JAVA_SERIALIZATION_MAGIC[1];
    }

    /**
     * Reads a value that was written with {@link java.io.ObjectOutputStream}. The object is returned as is when it
     * fits the field type.
     */
    private @Nullable Object legacy(byte @NotNull [] bytes) {
        Object object;

        // The filter is set before readObject, so each class is checked while the stream is read.
        // Classes from java.lang, java.util, java.time and java.math, plus the two java.sql types,
        // pass; the trailing !* rejects every other class; and the limits cap depth, references
        // and array sizes.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            in.setObjectInputFilter(LEGACY_FILTER);
            object = in.readObject();
        }
        catch (InvalidClassException exception) {
            throw new IllegalStateException("Refusing to read an old value of type " + exception.classname
                    + "; only JDK collections and value types are allowed", exception);
        }
        catch (IOException | ClassNotFoundException exception) {
            throw new IllegalStateException("Could not read an old value: " + exception.getMessage(), exception);
        }

        // Null, or an object that already is an instance of the raw field type, is returned
        // unchanged.
        if (object == null || type.isInstance(object))
            return object;

        // The stored type does not fit the field type. Convert over JSON.
        return GSON.fromJson(GSON.toJsonTree(object), genericType);
    }

    /**
     * A Gson adapter that writes value.toString() and reads with the given parser, passing JSON
     * null through in both directions. toString of these java.time types gives the ISO text that
     * their parse methods accept.
     */
    private static <T> @NotNull TypeAdapter<T> isoAdapter(@NotNull Function<String, T> parser) {
        return new TypeAdapter<T>() {
            @Override
            public void write(@NotNull JsonWriter out, T value) throws IOException {
                if (value == null)
                    out.nullValue();
                else
                    out.value(value.toString());
            }

            @Override
            public T read(@NotNull JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                return parser.apply(in.nextString());
            }
        };
    }

    /**
     * Stores a Timestamp as epoch milliseconds through getTime, so any part below one millisecond
     * is lost on a round trip.
     */
    private static final class TimestampAdapter extends TypeAdapter<Timestamp> {

        @Override
        public void write(@NotNull JsonWriter out, Timestamp value) throws IOException {
            if (value == null)
                out.nullValue();
            else
                out.value(value.getTime());
        }

        @Override
        public Timestamp read(@NotNull JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return new Timestamp(in.nextLong());
        }
    }
}
