/*
 * Gives tests a DatabaseManager that has finished starting, on SQLite in the given folder or on
 * its own MariaDB database. The constructor builds a stub plugin, writes a storage.yml that
 * selects the backend, loads the storage and main configs, then starts the manager and waits. The
 * mariaDb factory creates a database with a random name before construction and drops it if
 * construction throws. close shuts the manager down first and then drops any MariaDB database.
 */
package vrx.nexcore.database;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.service.DebugManager;

/** A started DatabaseManager on SQLite in a folder, or on a database of its own in the local MariaDB that close() drops. */
public final class TestStorage implements AutoCloseable {
    private static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/";

    private final DatabaseManager database;
    private final String mariaDbName;

    private TestStorage(Path folder, String mariaDbName) throws Exception {
        this.mariaDbName = mariaDbName;
        Logger logger = Logger.getLogger("NexCoreTest");
        Server server = (Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] {Server.class},
                (proxy, method, args) -> method.getName().equals("getLogger") ? logger : null);
        JavaPlugin plugin = new JavaPlugin() { };
        plugin.init(server, new PluginDescriptionFile(new ByteArrayInputStream(
                "name: NexCore\nversion: test\nmain: vrx.nexcore.main\n".getBytes(StandardCharsets.UTF_8))), folder.toFile());
        Path storage = folder.resolve(ConfigFile.STORAGE.dataPath());
        Files.createDirectories(storage.getParent());
        // A null name selects SQLite; otherwise the file points MariaDB at the named database.
        Files.writeString(storage, mariaDbName == null
                ? "config-version: 2\nstorage:\n  type: sqlite\n"
                : "config-version: 2\nstorage:\n  type: mariadb\n  mariadb:\n    host: 127.0.0.1\n    database: " + mariaDbName + "\n");
        ConfigService configs = new ConfigService(plugin);
        // Both files must reload; the first failure short-circuits the check and aborts setup.
        if (!configs.reload(ConfigFile.STORAGE) || !configs.reload(ConfigFile.CONFIG)) {
            throw new IllegalStateException("The bundled storage.yml/config.yml did not load.");
        }
        database = new DatabaseManager(plugin, configs, new DebugManager(plugin, configs));
        // join blocks until start completes, so tests never see a half-started manager.
        database.start().join();
    }

    public static TestStorage sqlite(Path folder) throws Exception {
        return new TestStorage(folder, null);
    }

    public static TestStorage mariaDb(Path folder) throws Exception {
        // The prefix plus the first 12 hex characters of a dashless random UUID gives 25 letters,
        // digits and underscores, usable unquoted in SQL.
        String name = "nexcore_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        admin("CREATE DATABASE " + name);
        try {
            return new TestStorage(folder, name);
        } catch (Exception | Error failure) {
            admin("DROP DATABASE IF EXISTS " + name);
            throw failure;
        }
    }

    public DatabaseManager database() {
        return database;
    }

    @Override
    public void close() throws Exception {
        // The manager is shut down before its database is dropped.
        database.shutdown();
        if (mariaDbName != null) {
            admin("DROP DATABASE IF EXISTS " + mariaDbName);
        }
    }

    private static void admin(String sql) throws Exception {
        // Connects to the server without selecting a database, because these statements create and
        // drop databases.
        try (Connection connection = DriverManager.getConnection(MARIADB, "root", ""); Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }
}
