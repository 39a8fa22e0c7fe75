package me.raum.stables;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** Each job of the plugin's database layer, with the plugin enabled as the server enables it. */
class DBTest {
    /**
     * This is a relative path, so the tests must run from the same working directory the plugin
     * resolves its own plugins/Stables folder against.
     */
    static final File folder = new File("plugins/Stables");
    static final String SQLITE = "jdbc:sqlite:plugins/Stables/stables.db";
    static final String MYSQL = "jdbc:mysql://localhost:3306/test";
    // The stable table from before 1.11, as OpenDatabase makes it.
    static final String OLD_STABLE = "CREATE TABLE %sstable ( id double PRIMARY KEY, uid text, name text, owner text, health integer, type integer, chested boolean, bred boolean, variant integer, temper integer, tamed boolean, saddled boolean, armoritem integer, age integer)";
    /**
     * This is the same named logger that the stub JavaPlugin takes from the plugin.yml name, so
     * the handler below sees every message the plugin logs at INFO or above.
     */
    static final Logger logger = Logger.getLogger("Stables");
    static final List<String> log = new ArrayList<>();

    static {
        // It is registered once per class load; the shared list is emptied in reset and by tests
        // that only want later messages.
        logger.addHandler(new Handler(){
            public void publish(LogRecord r){ log.add(r.getMessage()); }
            public void flush(){}
            public void close(){}
        });
    }

    @BeforeEach
    void reset(){
        // The previous test's connection is closed first, so that its SQLite file can be deleted
        // below.
        DB.CloseDatabase();
        // Nulling conn and rs stops DB from reusing objects left over from the previous test.
        DB.conn = null;
        DB.rs = null;
        // With setup false, the next OpenDatabase redoes the schema work, as on a fresh server.
        Stables.setup = false;
        if(folder.exists()){
            for(File f: folder.listFiles()){
                // This also removes config.yml, so the next start copies the jar's default again
                // unless mysqlConfig writes one first.
                f.delete();
            }
        }
        folder.mkdirs();
        log.clear();
    }

    static Stables start(){
        Stables plugin = new Stables();
        // enablePlugin catches and logs runtime errors, so a failing onEnable does not fail the
        // test here; only the later assertions catch it.
        Bukkit.getServer().getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    // Runs statements on a connection of the test's own.
    static void prepare(String url, String... statements) throws Exception {
        // These statements run before start, so the tables already exist when OpenDatabase runs.
        try(Connection c = DriverManager.getConnection(url, "root", "")){
            for(String s: statements){
                c.createStatement().executeUpdate(s);
            }
        }
    }

    static void mysqlConfig(String port, String password) throws Exception {
        // Dropping all seven prefixed tables lets each MySQL test begin from an empty schema.
        prepare(MYSQL, "DROP TABLE IF EXISTS t_horses, t_riders, t_stable, t_auction, t_return_bids, t_uuid, t_stables");
        // The file is written before start, so saveDefaultConfig leaves it alone. The password is
        // quoted so that '' reads as an empty string rather than null.
        Files.writeString(new File(folder, "config.yml").toPath(), "MySQL:\n  useMySQL: true\n  host: localhost\n  port: " + port
            + "\n  database: test\n  user: root\n  password: '" + password + "'\n  prefix: t_\n");
    }

    static List<String> rows(String query) throws Exception {
        List<String> rows = new ArrayList<>();
        // Rows are read through the plugin's own connection, so this also exercises queryDB.
        ResultSet rs = DB.queryDB(query);
        while(rs.next()){
            List<String> row = new ArrayList<>();
            for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++){
                row.add(rs.getString(i));
            }
            // String.join writes a null column as "null" and an empty string as nothing; for
            // example, (f, Fa, "", WHITE) becomes "f Fa  WHITE".
            rows.add(String.join(" ", row));
        }
        return rows;
    }

    @Test
    void startSavesConfigAndOpensDatabase() throws Exception {
        Stables plugin = start();
        assertSame(plugin, Stables.plugin);
        // stables_ is the prefix in the jar's default config.yml.
        assertEquals("stables_", Stables.dbprefix);
        assertTrue(new File(folder, "config.yml").exists());
        assertFalse(DB.conn.isClosed());
    }

    @Test
    void openSQLiteMakesSchemaOnceAndSecondStartDoesNoCopy() throws Exception {
        Stables plugin = start();
        for(String t: List.of("horses", "riders", "stable", "auction", "return_bids", "uuid", "stables")){
            assertTrue(DB.tableExist(DB.conn, "stables_" + t), t);
        }
        for(String q: List.of("horse_id, owneruuid, rideruuid FROM stables_riders", "name, owner, str, owneruuid FROM stables_stable",
                "world, etype, owneruuid FROM stables_horses", "age FROM stables_stables")){
            // A failed query returns null, so a non-null result shows that every listed column
            // exists.
            assertNotNull(DB.queryDB("SELECT " + q), q);
        }
        assertTrue(Files.readString(new File(folder, "config.yml").toPath()).contains("\nconfigVersion: 1\n"));
        assertTrue(log.contains("Database up to date!"));

        DB.writeDB("INSERT INTO stables_stable (id, type, variant) VALUES (1, 0, 0)");
        Bukkit.getServer().getPluginManager().disablePlugin(plugin);
        // setup is cleared as after a server restart, so only the recorded upgrade state can stop
        // a second copy of the row inserted above.
        Stables.setup = false;
        log.clear();
        start();
        assertFalse(log.contains("Updating database for MC 1.11 - This may take a few moments."));
        assertEquals(List.of(), rows("SELECT * FROM stables_stables"));
    }

    @Test
    void openMySQLUpgradesAndMakesIdsAutoIncrement() throws Exception {
        mysqlConfig("3306", "");
        prepare(MYSQL, OLD_STABLE.formatted("t_"), "INSERT INTO t_stable (id, uid, type, variant) VALUES (1, 'm', 1, 258)");
        start();
        assertTrue(log.contains("Stables loading with MySQL."));
        for(String t: List.of("horses", "riders", "stable", "auction", "return_bids", "uuid", "stables")){
            assertTrue(DB.tableExist(DB.conn, "t_" + t), t);
        }
        // Variant 258 is 2 + 256 * 1, which gives color index 2 (chestnut) and style 1 (white);
        // type 1 maps to DONKEY.
        assertEquals(List.of("m null DONKEY CHESTNUT WHITE null"), rows("SELECT uid, name, etype, color, style, owneruuid FROM t_stables"));
        // In Java, 't\\_%' becomes t\_%, so the underscore is matched literally; only these four
        // tables get an auto_increment id.
        assertEquals(List.of("t_horses", "t_riders", "t_stable", "t_stables"), rows("SELECT table_name FROM information_schema.columns"
            + " WHERE table_schema = 'test' AND table_name LIKE 't\\_%' AND column_name = 'id' AND extra LIKE '%auto_increment%' ORDER BY table_name"));
    }

    @Test
    void mysqlPortZeroUsesDefaultPortAndWrongPasswordIsLogged() throws Exception {
        // Port "0" still connects, which shows that DB falls back to the default port.
        mysqlConfig("0", "");
        start();
        assertTrue(log.contains("Stables loading with MySQL."));

        // reset is called within the test so the second start runs with a fresh folder, connection
        // and log.
        reset();
        mysqlConfig("3306", "wrong");
        start();
        assertTrue(log.contains("Unable to open database with MySQL - Check your database information."));
    }

    @Test
    void upgradeCopiesOldStableWithTypesVariantsAndNulls() throws Exception {
        prepare(SQLITE, OLD_STABLE.formatted("stables_"), "INSERT INTO stables_stable (id, uid, name, type, variant) VALUES"
            + " (1, 'a', 'Bo', 0, 769), (2, 'b', NULL, 1, 6), (3, 'c', 'Cy', 2, 258), (4, 'd', 'Di', 3, 1028), (5, 'e', 'Ed', 4, 517), (6, 'f', 'Fa', 9, 0)");
        start();
        assertEquals(List.of("a Bo HORSE CREAMY WHITE_DOTS null", "b null DONKEY DARK_BROWN NONE null", "c Cy MULE CHESTNUT WHITE null",
            "d Di SKELETON_HORSE BLACK BLACK_DOTS null", "e Ed ZOMBIE_HORSE GRAY WHITEFIELD null", "f Fa  WHITE NONE null"),
            rows("SELECT uid, name, etype, color, style, owneruuid FROM stables_stables ORDER BY uid"));
    }

    @Test
    void writeDBPrepBindsAndCommitsButWritesNothingForUnknownType() throws Exception {
        start();
        DB.writeDB("CREATE TABLE w (s text, l integer, d double, i integer, b integer, n text)");
        // Each supported Java type is bound: String, Long, Double, Integer, Boolean (true is
        // stored as 1) and null.
        DB.writeDBPrep("INSERT INTO w VALUES (?,?,?,?,?,?)", "x", 5L, 1.5, 7, true, null);
        // A plain write after a failed or a stopped update is still committed; closing drops what is not.
        DB.writeDBPrep("INSERT INTO missing VALUES (?)", "f");
        DB.writeDB("INSERT INTO w (s) VALUES ('a')");
        DB.CloseDatabase();
        // The new Object() argument makes DB log the unknown type, and the "y" row never appears
        // in the result.
        DB.writeDBPrep("INSERT INTO w VALUES (?,?,?,?,?,?)", "y", 6L, 2.5, 8, false, new Object());
        assertTrue(log.stream().anyMatch(l -> l.startsWith("Write Prep: Unknown type of object: ")));
        DB.writeDB("INSERT INTO w (s) VALUES ('b')");
        DB.CloseDatabase();
        assertEquals(List.of("x 5 1.5 7 1 null", "a null null null null null", "b null null null null null"), rows("SELECT * FROM w"));
    }

    @Test
    void writeDBReopensClosedConnection() throws Exception {
        start();
        DB.CloseDatabase();
        // The write itself reopens the closed connection, with no call to OpenDatabase from the
        // test.
        DB.writeDB("INSERT INTO stables_uuid VALUES ('u', 'me')");
        assertTrue(log.contains("Database closed - attempting to reopen!"));
        assertEquals(List.of("u me"), rows("SELECT * FROM stables_uuid"));
    }

    @Test
    void queryDBReadsRowsAndReopensAfterFailureWithoutSchema() throws Exception {
        start();
        DB.writeDB("INSERT INTO stables_uuid VALUES ('a', 'x'), ('b', 'y')");
        DB.queryDB("SELECT uuid, who FROM stables_uuid ORDER BY uuid");
        // Each call advances the held result set by one row, so the second call reads "y".
        assertEquals("x", DB.getResultString(2));
        assertEquals("y", DB.getResultString(2));
        // Once the rows are used up, the result is null.
        assertNull(DB.getResultString(2));

        log.clear();
        // A failing query returns null and closes the connection.
        assertNull(DB.queryDB("SELECT * FROM missing"));
        assertTrue(DB.conn.isClosed());
        assertEquals(List.of("a x", "b y"), rows("SELECT * FROM stables_uuid ORDER BY uuid"));
        // The exact log shows that the failed query and the reopen by rows() add only the loading
        // line, with no schema step, because setup stays true.
        assertEquals(List.of("Stables loading with SQLite."), log);
    }

    @Test
    void addColAddsMissingColumnAndKeepsExisting() throws Exception {
        start();
        DB.writeDB("INSERT INTO stables_uuid VALUES ('a', 'x')");
        DB.AddCol("stables_uuid", "extra", "text");
        // The column already exists, so it is left as it was, even though a different type is
        // asked for.
        DB.AddCol("stables_uuid", "who", "integer");
        assertEquals(List.of("a x null"), rows("SELECT * FROM stables_uuid"));
    }

    @Test
    void tableExistMatchesExactNameOnly() throws Exception {
        start();
        assertTrue(DB.tableExist(DB.conn, "stables_uuid"));
        // The underscore is not treated as a wildcard, so only the exact table name matches.
        assertFalse(DB.tableExist(DB.conn, "stables_uui_"));
    }

    @Test
    void stopClosesResultSetAndConnection() throws Exception {
        Stables plugin = start();
        DB.queryDB("SELECT * FROM stables_uuid");
        // Disabling calls onDisable, which must close both the held result set and the connection.
        Bukkit.getServer().getPluginManager().disablePlugin(plugin);
        assertTrue(DB.rs.isClosed());
        assertTrue(DB.conn.isClosed());
    }

    @Test
    void noSQLiteDriverLogsAndDisablesPlugin() throws Exception {
        // The plugin and the stand-in server, loaded again without the SQLite driver.
        URL[] classPath = {Stables.class.getProtectionDomain().getCodeSource().getLocation(), Yaml.class.getProtectionDomain().getCodeSource().getLocation()};
        // With the platform loader as parent, the test classpath, including the SQLite driver, is
        // hidden; only these two locations remain visible.
        try(URLClassLoader loader = new URLClassLoader(classPath, ClassLoader.getPlatformClassLoader())){
            Object plugin = loader.loadClass("me.raum.stables.Stables").getConstructor().newInstance();
            Class<?> javaPlugin = loader.loadClass("org.bukkit.plugin.java.JavaPlugin");
            // Reflection is needed because classes from this loader are distinct from the test's
            // own JavaPlugin.
            javaPlugin.getMethod("setEnabled", boolean.class).invoke(plugin, true);
            assertFalse((Boolean) javaPlugin.getMethod("isEnabled").invoke(plugin));
        }
        // java.util.logging is shared across class loaders by logger name, so the isolated
        // plugin's message still reaches this handler.
        assertTrue(log.contains("Unable to load SqlDrivers - Please check your setup and reload Stables."));
    }
}
