package vrx.nexcore;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/** An empty plug-in under another plug-in's name (Vault, PlaceholderAPI), installed beside NexCore as an owner adds its jar. */
public final class InstalledPlugin extends JavaPlugin {
    /** Writes the plug-in's plugin.yml into folder/name and returns that class path entry. */
    public static Path install(Path folder, String name) throws IOException {
        Path entry = Files.createDirectories(folder.resolve(name));
        Files.writeString(entry.resolve("plugin.yml"), "name: " + name + "\nversion: test\nmain: " + InstalledPlugin.class.getName() + "\n");
        return entry;
    }

    /** Starts the stand-in server in folder/server with the named plug-ins installed. */
    public static StandInServer start(Path folder, String... names) throws IOException {
        URL[] entries = new URL[names.length];
        for (int i = 0; i < names.length; i++) {
            entries[i] = install(folder, names[i]).toUri().toURL();
        }
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(entries, previous)) {
            thread.setContextClassLoader(loader);
            return StandInServer.start(folder.resolve("server"));
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
