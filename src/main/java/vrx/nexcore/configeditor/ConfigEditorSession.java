/*
 * Holds staged edits keyed by config path in insertion order; setting a path again replaces its
 * value without raising count, and stagedOr prefers any staged value, even null.
 */
package vrx.nexcore.configeditor;

import java.util.LinkedHashMap;
import java.util.Map;

final class ConfigEditorSession {

    private final Map<String, Object> changes = new LinkedHashMap<>();

    Map<String, Object> changes() { return this.changes; }

    Object stagedOr(String path, Object current) { return this.changes.getOrDefault(path, current); }

    void set(String path, Object value) { this.changes.put(path, value); }

    int count() { return this.changes.size(); }
}
