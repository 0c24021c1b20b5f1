/*
 * Holds connection settings and turns them into a JDBC URL, either for a MySQL server or for an
 * embedded H2 file database. The no-argument constructor keeps the field defaults, with a null
 * type, so it yields the MySQL localhost settings.
 */
package de.tordalor.core.database;

import java.nio.file.Path;
import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class DatabaseCredentials {

    public static final String MYSQL = "mysql";
    public static final String H2 = "h2";

    /** {@code mysql} or {@code h2}. {@code h2} uses an embedded file database. */
    private String type;
    private String host = "localhost";
    private int port = 3306;
    private String user = "user";
    private String password = "password";
    private String database = "database";

    /** Credentials for an embedded H2 database named tordalor. */
    public static DatabaseCredentials embedded() {
        // Host, port, user and password are placeholders here; the embedded URL uses only the
        // database name, and the pool skips user and password.
        return new DatabaseCredentials(H2, "", 0, "", "", "tordalor");
    }

    public boolean isEmbedded() {
        // Locale.ROOT keeps the comparison independent of the default locale.
        return this.type != null && this.type.toLowerCase(Locale.ROOT).equals(H2);
    }

    /** The full JDBC URL for these credentials. */
    public String jdbcUrl() {
        if (this.isEmbedded()) {
            // The file lies under a "database" folder in the working directory, e.g. name tordalor
            // gives <cwd>/database/tordalor. MODE=MySQL and DATABASE_TO_LOWER=TRUE make H2 accept
            // MySQL-style SQL and lowercase names.
            Path file = Path.of("database").resolve(this.database).toAbsolutePath();
            return "jdbc:h2:file:" + file + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE";
        }
        return "jdbc:mysql://" + this.host + ":" + this.port + "/" + this.database;
    }

    @Override
    public String toString() {
        // The password is left out, and the type prints as h2 or mysql only, so any non-h2 type
        // shows as mysql.
        return "DatabaseCredentials{type='" + (this.isEmbedded() ? H2 : MYSQL)
                + "', host='" + this.host
                + "', port=" + this.port
                + ", user='" + this.user
                + "', database='" + this.database + "'}";
    }
}
