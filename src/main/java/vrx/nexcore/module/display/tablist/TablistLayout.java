/*
 * Holds one tablist layout: header and footer lines, name templates, optional ping, server and AFK
 * fragments, a refresh interval, and the condition that decides which players receive it.
 */
package vrx.nexcore.module.display.tablist;

import java.time.Duration;
import java.util.List;

public record TablistLayout(
    String id,
    int priority,
    Duration updateInterval,
    List<String> header,
    List<String> footer,
    String playerNameFormat,
    String prefixFormat,
    String suffixFormat,
    boolean showPing,
    String pingFormat,
    boolean showServer,
    String serverFormat,
    String afkFormat,
    TablistCondition condition
) {}
