/*
 * Reads the holograms section of the modules config into one immutable settings value. The value
 * holds global timings, line spacing, visibility distance and the default renderer, plus every
 * animation and hologram entry keyed by its lower-cased id. load is the only entry point: it walks
 * each subsection's keys, builds one animation or definition per key, and freezes both maps with
 * Map.copyOf. A fresh load is therefore needed to pick up config changes.
 */
package vrx.nexcore.module.holograms;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record HologramSettings(
        Duration scanInterval,
        Duration placeholderCache,
        double lineSpacing,
        double visibilityDistance,
        String defaultRenderer,
        Map<String, HologramAnimation> animations,
        Map<String, HologramDefinition> holograms
) {
    public static HologramSettings load(ConfigService configs) {
        ConfigView main = configs.view(ConfigFile.MODULES);
        String base = "modules.holograms.";
        Duration interval = main.getDuration(base + "scan-interval");
        Duration cache = main.getDuration(base + "placeholder-cache");
        double spacing = main.getDouble(base + "line-spacing", 0.05D, 2D);
        double distance = main.getDouble(base + "visibility-distance", 1D, 512D);
        // The default renderer is trimmed and lower-cased so that entries inheriting it and
        // entries naming their own renderer share one form; for example " Text-Display " becomes
        // "text-display".
        String renderer = main.getString(base + "default-renderer", "auto").trim().toLowerCase(Locale.ROOT);

        Map<String, HologramAnimation> animations = new LinkedHashMap<>();
        for (String animationId : main.getSectionKeys(base + "animations")) {
            String prefix = base + "animations." + animationId + ".";
            List<String> frames = main.getStringList(prefix + "frames");
            // Keys are lower-cased for case-insensitive lookup while the animation keeps the id as
            // written, so two ids that differ only in case collapse to one entry and the later one
            // wins.
            animations.put(animationId.toLowerCase(Locale.ROOT), new HologramAnimation(
                    animationId,
                    main.getDuration(prefix + "interval"),
                    frames
            ));
        }

        Map<String, HologramDefinition> holograms = new LinkedHashMap<>();
        for (String id : main.getSectionKeys(base + "entries")) {
            String prefix = base + "entries." + id + ".";
            String world = main.getString(prefix + "world");
            List<String> lines = main.getStringList(prefix + "lines");
            List<String> worlds = main.getStringList(prefix + "worlds");
            HologramDefinition definition = new HologramDefinition(
                    id,
                    world,
                    main.getDouble(prefix + "x", -30_000_000D, 30_000_000D),
                    main.getDouble(prefix + "y", -2_048D, 4_096D),
                    main.getDouble(prefix + "z", -30_000_000D, 30_000_000D),
                    lines,
                    main.getString(prefix + "permission", ""),
                    worlds,
                    main.getDuration(prefix + "update-interval"),
                    main.getString(prefix + "renderer", renderer).trim().toLowerCase(Locale.ROOT)
            );
            holograms.put(id.toLowerCase(Locale.ROOT), definition);
        }

        // Map.copyOf yields unmodifiable maps whose iteration order is unspecified, so the
        // LinkedHashMap insertion order is not carried over.
        return new HologramSettings(
                interval,
                cache,
                spacing,
                distance,
                renderer,
                Map.copyOf(animations),
                Map.copyOf(holograms)
        );
    }
}
