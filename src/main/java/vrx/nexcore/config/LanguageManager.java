package vrx.nexcore.config;

import vrx.nexcore.service.MessageService;

/**
 * Compatibility wrapper that delegates reload and message access to the
 * MessageService.
 */
@Deprecated(forRemoval = false)
public final class LanguageManager {
    private final MessageService messageService;

    public LanguageManager(MessageService messageService) {
        this.messageService = messageService;
    }

    public void reload() {
        this.messageService.reload();
    }

    public String message(String key) {
        return this.messageService.getFormattedText(key);
    }
}
