package vrx.nexcore.webpanel;

import java.util.Map;

/** A read request the web panel queues for this server; its answer is sent back as JSON. */
public record WebPanelReadRequest(String id, String type, String query, String targetUuid, String entityId, String groupId,
                                  String permission, String contexts, String configFile, String revisionId, String content) {
    static WebPanelReadRequest fromJson(String json) {
        Map<String, String> m = WebPanelJson.flatObject(json);
        if (m.get("id") == null || m.get("type") == null) return null;
        return new WebPanelReadRequest(m.get("id"), m.get("type"), m.get("query"), m.get("targetUuid"), m.get("entityId"), m.get("groupId"),
                m.get("permission"), m.get("contexts"), m.get("configFile"), m.get("revisionId"), m.get("content"));
    }
}
