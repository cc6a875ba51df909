/*
 * Deprecated wrapper around a ConfigService. The constructor rejects a null service, every method
 * forwards directly to it, and service() exposes the wrapped instance.
 */
package vrx.nexcore.config;

import java.util.Objects;

/** @deprecated Delegates to ConfigService. */
@Deprecated(forRemoval = true)
public final class ConfigManager {
    private final ConfigService service;

    public ConfigManager(ConfigService service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    public void loadAll() {
        service.loadAll();
    }

    public boolean reloadAll() {
        return service.reloadAll();
    }

    public ConfigView view(ConfigFile file) {
        return service.view(file);
    }

    public ConfigView view(String fileName) {
        return service.view(fileName);
    }

    public ConfigService service() {
        return service;
    }
}
