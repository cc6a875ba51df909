/*
 * Carries one change request from the web panel, built from a flat JSON object whose keys match
 * the component names. Every component keeps the raw JSON string except baseRevision, which is
 * parsed as a long.
 */
package vrx.nexcore.webpanel;

import java.util.Map;

public record WebPanelChange(String id, String action, String actorUuid, String actorName, String targetUuid, String amount, String reason,
                             String duration, String jailName, String note, String entityId, String reportId,
                             String groupId, String newGroupId, String parentId, String permission, String state,
                             String contexts, String expiresAt, String displayName, String description,
                             String prefix, String suffix, String color, String weight, String priority,
                             String defaultGroup, String primaryGroup, String configFile, String content,
                             String revisionId, long baseRevision) {
    /**
     * Returns null when id or action is missing, so callers must check before use; every other
     * absent key becomes a null component.
     */
    static WebPanelChange fromJson(String json) {
        Map<String, String> m = WebPanelJson.flatObject(json);
        if (m.get("id") == null || m.get("action") == null) return null;
        long revision;
        // A missing or non-numeric baseRevision falls back to 0; for example "abc" gives 0 rather
        // than rejecting the whole change.
        try { revision = Long.parseLong(m.getOrDefault("baseRevision", "0")); } catch (NumberFormatException ignored) { revision = 0L; }
        return new WebPanelChange(m.get("id"), m.get("action"), m.get("actorUuid"), m.get("actorName"), m.get("targetUuid"), m.get("amount"), m.get("reason"),
                m.get("duration"), m.get("jailName"), m.get("note"), m.get("entityId"), m.get("reportId"),
                m.get("groupId"), m.get("newGroupId"), m.get("parentId"), m.get("permission"), m.get("state"), m.get("contexts"), m.get("expiresAt"),
                m.get("displayName"), m.get("description"), m.get("prefix"), m.get("suffix"), m.get("color"),
                m.get("weight"), m.get("priority"), m.get("defaultGroup"), m.get("primaryGroup"),
                m.get("configFile"), m.get("content"), m.get("revisionId"), revision);
    }
}
