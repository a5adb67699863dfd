// Stand-in for the platform's database access (kd.bos.db): one in-memory H2 database holds every entity.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.algo.SqlDataSet;

/**
 * Opens the stand-in database on first use and runs the entity definitions into it: the
 * platform's and base module's ({@code entities-bos.sql}) and the product's
 * ({@code entities-gl.sql}), both on the class path.
 */
public class DB {

    private static final String URL = "jdbc:h2:mem:gl;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1;NON_KEYWORDS=YEAR,VALUE,KEY";

    private static Connection connection;

    private static final Map<String, Map<String, Column>> TABLES = new ConcurrentHashMap<>();

    /**
     * A column of an entity table: its type, and the entity it refers to (from the column's
     * comment), or null.
     */
    public static final class Column {
        public final String type;
        public final String ref;

        Column(String type, String ref) {
            this.type = type;
            this.ref = ref == null || ref.isEmpty() ? null : ref;
        }
    }

    /**
     * The columns of a table by lower-case name, or null when there is no such table.
     */
    public static Map<String, Column> columns(String table) {
        String key = table.toLowerCase();
        Map<String, Column> columns = TABLES.get(key);
        if (columns == null) {
            columns = new LinkedHashMap<>();
            synchronized (DB.class) {
                try (PreparedStatement ps = getConnection().prepareStatement("SELECT column_name, data_type, remarks"
                        + " FROM information_schema.columns WHERE LOWER(table_name) = ? ORDER BY ordinal_position")) {
                    ps.setString(1, key);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            columns.put(rs.getString(1).toLowerCase(), new Column(rs.getString(2), rs.getString(3)));
                        }
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
            if (columns.isEmpty()) {
                return null;
            }
            TABLES.put(key, columns);
        }
        return columns;
    }

    /**
     * The connection to the stand-in database, opened and defined on first use.
     */
    public static synchronized Connection getConnection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(URL);
                define();
            } catch (SQLException | IOException e) {
                throw new IllegalStateException("Cannot open the stand-in database", e);
            }
        }
        return connection;
    }

    /**
     * Empties the database, defines the entities anew and runs a data script: a file path, or a
     * resource on the class path.
     */
    public static synchronized void load(String script) {
        try {
            try (Statement statement = getConnection().createStatement()) {
                statement.execute("DROP ALL OBJECTS");
            }
            TABLES.clear();
            define();
            Path path = Paths.get(script);
            try (Reader reader = Files.exists(path) ? Files.newBufferedReader(path, StandardCharsets.UTF_8)
                    : resource(script)) {
                RunScript.execute(connection, reader);
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("Cannot load " + script + ": " + e.getMessage(), e);
        }
    }

    private static void define() throws SQLException, IOException {
        try (Statement statement = connection.createStatement()) {
            String functions = SqlFunctions.class.getName();
            statement.execute("CREATE ALIAS KD_DATEDIF FOR '" + functions + ".datedif'");
            statement.execute("CREATE ALIAS KD_TO_DATE FOR '" + functions + ".toDate'");
            statement.execute("CREATE ALIAS TO_DATE FOR '" + functions + ".toDate'");
            statement.execute("CREATE ALIAS KD_TO_CHAR FOR '" + functions + ".toChar'");
        }
        for (String script : new String[] {"entities-bos.sql", "entities-gl.sql"}) {
            try (Reader reader = resource(script)) {
                RunScript.execute(connection, reader);
            }
        }
    }

    private static Reader resource(String name) throws IOException {
        InputStream in = DB.class.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
        if (in == null) {
            throw new IOException("No such file or resource: " + name);
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    /**
     * Runs raw SQL against the database.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        // The algoKey and route are ignored here: every query runs on the one in-memory H2
        // database, unlike the platform, which runs it on the route's database.
        return new SqlDataSet(sql, Collections.emptyList());
    }
}
