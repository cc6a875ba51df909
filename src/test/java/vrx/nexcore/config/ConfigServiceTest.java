/*
 * Builds a real ConfigService over a temporary data folder, using a stub Server whose only working
 * method is getLogger, and records log messages so they can be checked. One test loads an empty
 * folder and expects every bundled file to be written at its current version. Another writes an
 * invalid storage type, expects reloadAll to fail with a logged reason, and expects the earlier
 * value to stay in place. A third starts from a version-1 config.yml and expects it to be migrated
 * to version 3 with a backup, keeping the user's value.
 */
package vrx.nexcore.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start-up load, refused bad values and version migration of the bundled configuration files. */
class ConfigServiceTest {
    @TempDir
    Path folder;

    /**
     * Holds every message the test logger receives, so tests can assert on logged validation
     * errors.
     */
    private final List<String> log = new ArrayList<>();

    private ConfigService service() throws Exception {
        Logger logger = Logger.getLogger("NexCoreConfigTest");
        // Keeps the captured messages out of the parent handlers and so out of the normal test
        // output.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        // Every Server method other than getLogger returns null, so the code under test must not
        // depend on any other server call.
        Server server = (Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] {Server.class},
                (proxy, method, args) -> method.getName().equals("getLogger") ? logger : null);
        JavaPlugin plugin = new JavaPlugin() { };
        // A minimal plugin description is enough for init, and the temporary folder becomes the
        // plugin's data folder.
        plugin.init(server, new PluginDescriptionFile(new ByteArrayInputStream(
                "name: NexCore\nversion: test\nmain: vrx.nexcore.main\n".getBytes(StandardCharsets.UTF_8))), folder.toFile());
        return new ConfigService(plugin);
    }

    @Test
    void emptyDataFolderGetsEveryFileLoadedAndValid() throws Exception {
        ConfigService configs = service();
        configs.loadAll();
        for (ConfigFile file : ConfigFile.values()) {
            assertTrue(Files.isRegularFile(folder.resolve(file.dataPath())), file.fileName());
            // Reads config-version within the range 1 to 99 and compares it with the version the
            // enum expects.
            assertEquals(file.currentVersion(), configs.view(file).getInt("config-version", 1, 99), file.fileName());
        }
    }

    @Test
    void badValueIsRefusedAndPreviousConfigurationStays() throws Exception {
        ConfigService configs = service();
        configs.loadAll();
        Path storage = folder.resolve(ConfigFile.STORAGE.dataPath());
        // Replaces the quoted sqlite value in the written storage.yml with an unsupported type
        // before reloading.
        Files.writeString(storage, Files.readString(storage).replace("\"sqlite\"", "\"oracle\""));
        assertFalse(configs.reloadAll());
        assertTrue(log.stream().anyMatch(line -> line.contains("storage.yml:storage.type must be one of")), String.valueOf(log));
        // The failed reload leaves the previously loaded value visible.
        assertEquals("sqlite", configs.view(ConfigFile.STORAGE).getString("storage.type"));
    }

    @Test
    void versionOneFileIsMigratedWithBackup() throws Exception {
        Path config = folder.resolve(ConfigFile.CONFIG.dataPath());
        Files.createDirectories(config.getParent());
        // A file with only a version-1 marker and one user value, so migration must keep that
        // value and add the new keys.
        Files.writeString(config, "config-version: 1\nlanguage: de\n");
        ConfigService configs = service();
        configs.loadAll();
        ConfigView view = configs.view(ConfigFile.CONFIG);
        assertEquals(3, view.getInt("config-version", 1, 99));
        assertEquals("de", view.getString("language"));
        assertTrue(view.contains("network.bridge.channel"));
        try (Stream<Path> backups = Files.list(folder.resolve("backups").resolve("config"))) {
            // The backup name records both the old and new versions, config.yml.v1-to-v3. followed
            // by a suffix.
            assertTrue(backups.anyMatch(path -> path.getFileName().toString().startsWith("config.yml.v1-to-v3.")));
        }
    }
}
