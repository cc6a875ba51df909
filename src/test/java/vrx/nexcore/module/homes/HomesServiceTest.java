/*
 * Checks the static name rules and the home-limit rule of HomesService without starting a server.
 */
package vrx.nexcore.module.homes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import vrx.nexcore.database.dto.HomeDto;

class HomesServiceTest {
    @Test
    void homeNamesAreNormalizedAndChecked() {
        // The spaces around the name are trimmed and the name is lowercased.
        assertEquals("base", HomesService.normalizeName("  Base "));
        assertTrue(HomesService.isValidName("my_base-2"));
        assertFalse(HomesService.isValidName(""));
        assertFalse(HomesService.isValidName("two words"));
        assertFalse(HomesService.isValidName("player:home"));
        // Letters, digits, underscore and hyphen are accepted; an empty name, a space, a colon and
        // a name of 33 characters are refused.
        assertFalse(HomesService.isValidName("x".repeat(33)));
    }

    @Test
    void limitRefusesOnlyNewHomesBeyondIt() {
        List<HomeDto> homes = List.of(home("home"), home("mine"));
        assertFalse(HomesService.withinLimit(homes, "farm", 2));
        // Reusing an existing name is allowed at the limit because it adds no new home, while a
        // new name needs a limit above the current count of 2.
        assertTrue(HomesService.withinLimit(homes, "mine", 2));
        assertTrue(HomesService.withinLimit(homes, "farm", 3));
    }

    private static HomeDto home(String name) {
        return new HomeDto(0L, UUID.randomUUID(), name, "world", 0, 64, 0, 0f, 0f, 0L);
    }
}
