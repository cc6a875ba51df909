/*
 * Handles the admin command and its list, reload and validate subcommands, all gated by one
 * permission. list prints the loaded definitions. reload rereads custom-commands.yml through the
 * config service and rebuilds the registered commands only once that succeeds. validate checks the
 * file's text on disk without applying it. Each outcome is reported through message keys with
 * placeholders.
 */
package vrx.nexcore.module.customcommands;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.service.MessageService;

/** /customcommand list | reload | validate. */
public final class CustomCommandAdminCommand implements TabExecutor {
    private static final String PERMISSION = "nexcore.customcommands.admin";
    private final ConfigService configs;
    private final CustomCommandService service;
    private final MessageService messages;

    public CustomCommandAdminCommand(ConfigService configs, CustomCommandService service, MessageService messages) {
        this.configs = Objects.requireNonNull(configs, "configs");
        this.service = Objects.requireNonNull(service, "service");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            messages.send(sender, "no-permission");
            return true;
        }
        // Exactly one argument selects a subcommand; no arguments or extra arguments fall through
        // to the usage message. Lowercasing lets "LIST" match.
        switch (args.length == 1 ? args[0].toLowerCase(Locale.ROOT) : "") {
            case "list" -> list(sender);
            case "reload" -> reload(sender);
            case "validate" -> validate(sender);
            default -> messages.send(sender, "custom-commands.admin-usage");
        }
        return true;
    }

    private void list(CommandSender sender) {
        // Blank permissions and empty alias lists print as "-" so that no placeholder is left
        // empty.
        messages.send(sender, "custom-commands.list-header", Map.of("count", String.valueOf(service.definitions().size())));
        for (CustomCommandDefinition definition : service.definitions()) {
            messages.send(sender, "custom-commands.list-entry", Map.of("name", definition.name(),
                    "aliases", definition.aliases().isEmpty() ? "-" : String.join(", ", definition.aliases()),
                    "permission", definition.permission().isBlank() ? "-" : definition.permission(), "usage", definition.usage()));
        }
    }

    private void reload(CommandSender sender) {
        // If the config service rejects the file, the service is never reloaded, so the commands
        // already registered stay active.
        if (!configs.reload(ConfigFile.CUSTOM_COMMANDS)) {
            messages.send(sender, "custom-commands.reload-failed", Map.of("reason", "custom-commands.yml was rejected; see the console"));
            return;
        }
        // Building the commands can still throw on a bad definition; catching it turns the failure
        // into a message for the sender.
        try {
            service.reload();
        } catch (RuntimeException error) {
            // String.valueOf guards against a null exception message, which Map.of would reject.
            messages.send(sender, "custom-commands.reload-failed", Map.of("reason", String.valueOf(error.getMessage())));
            return;
        }
        messages.send(sender, "custom-commands.reloaded", Map.of("count", String.valueOf(service.definitions().size())));
    }

    private void validate(CommandSender sender) {
        List<String> errors;
        try {
            // The current text of the file on disk is validated, so edits that were never reloaded
            // are checked too.
            String text = Files.readString(configs.dataPathForPanel(ConfigFile.CUSTOM_COMMANDS), StandardCharsets.UTF_8);
            errors = configs.validateText(ConfigFile.CUSTOM_COMMANDS, text);
        } catch (IOException error) {
            // A read failure becomes a single error line, so it is reported through the same
            // invalid-count path as validation errors.
            errors = List.of("custom-commands.yml could not be read: " + error.getMessage());
        }
        if (errors.isEmpty()) {
            messages.send(sender, "custom-commands.valid");
            return;
        }
        messages.send(sender, "custom-commands.invalid", Map.of("count", String.valueOf(errors.size())));
        for (String error : errors) messages.send(sender, "custom-commands.validation-error", Map.of("error", error));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument gets suggestions, and senders without the permission get none.
        if (args.length != 1 || !sender.hasPermission(PERMISSION)) return List.of();
        return SuggestionService.filter(List.of("list", "reload", "validate"), args[0]);
    }
}
