package vrx.nexcore.config;

import java.util.List;

/** Configuration refused by its validator, carrying every error found. */
public final class ConfigValidationException extends ConfigException {
    private final List<String> errors;

    public ConfigValidationException(List<String> errors) {
        super(String.join("; ", errors));
        this.errors = List.copyOf(errors);
    }

    public List<String> getErrors() {
        return errors;
    }
}
