/*
 * Immutable layout definition: text lines, icon, priority and the online-count, hostname and
 * maintenance conditions.
 */
package vrx.nexcore.module.motd;

import java.util.List;

public record MotdLayout(String id, int priority, List<String> lines, String icon, List<String> hostnames,
                         int minOnline, int maxOnline, MaintenanceCondition maintenance) {
    public enum MaintenanceCondition { ANY, ACTIVE, INACTIVE }
}
