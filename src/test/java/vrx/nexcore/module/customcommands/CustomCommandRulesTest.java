package vrx.nexcore.module.customcommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CustomCommandRulesTest {
    @Test
    void actionLineIsParsedIntoTypeAndPayload() {
        assertEquals(new CustomAction(CustomAction.Type.CONSOLE, "give %player% diamond 1"),
                CustomAction.parse(" [console]  give %player% diamond 1"));
    }

    @Test
    void malformedUnknownOrEmptyActionsAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> CustomAction.parse("say hello"));
        assertThrows(IllegalArgumentException.class, () -> CustomAction.parse("[FLY] on"));
        assertThrows(IllegalArgumentException.class, () -> CustomAction.parse("[COMMAND]"));
    }

    @Test
    void argumentCountMustLieWithinMinAndMax() {
        CustomCommandDefinition definition = new CustomCommandDefinition("greet", List.of(), "", Duration.ZERO, "/greet <player> [text]",
                1, 2, false, true, Map.of(), List.of(CustomAction.parse("[MESSAGE] hi")));
        assertFalse(definition.acceptsArguments(0));
        assertTrue(definition.acceptsArguments(2));
        assertFalse(definition.acceptsArguments(3));
    }

    @Test
    void cooldownHoldsASecondUseUntilItExpires() {
        CustomCommandCooldowns cooldowns = new CustomCommandCooldowns();
        UUID player = UUID.randomUUID();
        assertEquals(0L, cooldowns.acquire(player, "kit", Duration.ofSeconds(10), 1_000L));
        assertEquals(6_000L, cooldowns.acquire(player, "kit", Duration.ofSeconds(10), 5_000L));
        assertEquals(0L, cooldowns.acquire(UUID.randomUUID(), "kit", Duration.ofSeconds(10), 5_000L));
        assertEquals(0L, cooldowns.acquire(player, "kit", Duration.ofSeconds(10), 11_000L));
    }
}
