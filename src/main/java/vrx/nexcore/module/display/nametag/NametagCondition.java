/*
 * World, server and permission requirements that decide whether a nametag layout applies.
 */
package vrx.nexcore.module.display.nametag;

import java.util.List;

public record NametagCondition(List<String> worlds, List<String> servers, List<String> permissions) {
}
