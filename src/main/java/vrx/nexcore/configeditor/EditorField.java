/*
 * Describes one editable config entry: its path, label, icon material, value kind, and the step
 * and bounds used for numeric edits.
 */
package vrx.nexcore.configeditor;

import org.bukkit.Material;

record EditorField(String path, String label, Material material, EditorField.Kind kind, double step, double min, double max) {

    /**
     * Booleans get step 1 and a range of 0 to 1.
     */
    static EditorField bool(String p, String l, Material m) { return new EditorField(p, l, m, Kind.BOOLEAN, 1.0, 0.0, 1.0); }

    static EditorField integer(String p, String l, Material m, double step, double min, double max) {
        return new EditorField(p, l, m, Kind.INTEGER, step, min, max);
    }

    /**
     * decimal builds a DECIMAL_STRING field while number builds a DECIMAL one; the two factories
     * differ only in kind.
     */
    static EditorField decimal(String p, String l, Material m, double step, double min, double max) {
        return new EditorField(p, l, m, Kind.DECIMAL_STRING, step, min, max);
    }

    static EditorField number(String p, String l, Material m, double step, double min, double max) {
        return new EditorField(p, l, m, Kind.DECIMAL, step, min, max);
    }

    /**
     * Durations carry step 1 with both min and max set to zero.
     */
    static EditorField duration(String p, String l, Material m) {
        return new EditorField(p, l, m, Kind.DURATION, 1.0, 0.0, 0.0);
    }

    enum Kind {
        BOOLEAN, INTEGER, DECIMAL_STRING, DECIMAL, DURATION
    }
}
