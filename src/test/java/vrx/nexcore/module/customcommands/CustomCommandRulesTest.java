/*
 * Checks how CustomAction.parse turns a configured action line into a type and a payload, and
 * which lines it refuses.
 */
package vrx.nexcore.module.customcommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CustomCommandRulesTest {
    @Test
    void actionLineIsParsedIntoTypeAndPayload() {
        // Spaces around the line and the gap after the tag are dropped, and the lowercase
        // [console] tag still gives the CONSOLE type.
        assertEquals(new CustomAction(CustomAction.Type.CONSOLE, "give %player% diamond 1"),
                CustomAction.parse(" [console]  give %player% diamond 1"));
    }

    @Test
    void malformedUnknownOrEmptyActionsAreRefused() {
        // Refused in turn: a line with no bracketed tag, a tag naming no known type, and a tag
        // with nothing after it.
        assertThrows(IllegalArgumentException.class, () -> CustomAction.parse("say hello"));
        assertThrows(IllegalArgumentException.class, () -> CustomAction.parse("[FLY] on"));
        assertThrows(IllegalArgumentException.class, () -> CustomAction.parse("[COMMAND]"));
    }
}
