package vrx.nexcore.module.presentation;

import java.util.Map;

/**
 * Immutable runtime state for a presentation currently owned by a player.
 */
record ActivePresentation(String source, PresentationDefinition definition, long startedAt, long endsAt,
        String overrideTitle, String overrideSubtitle, String overrideActionBar, String overrideBossBar,
        Map<String, String> extras) {

    int priority() {
        return definition.priority();
    }

    long remaining(long now) {
        return Math.max(0L, endsAt - now);
    }
}
