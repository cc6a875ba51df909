/*
 * Builds a snapshot of the rules configuration from the modules config file under modules.rules.
 * Each category section becomes a RuleCategory whose pages are read in sorted key order.
 * Categories are ordered by their order value, then by id. Top-level options go through the
 * optional helpers, which use their defaults only when a path is absent. RulesService reads this
 * snapshot and replaces it whole on reload.
 */
package vrx.nexcore.module.rules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Sound;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record RulesSettings(String version, boolean firstJoinAcceptance, boolean reacceptOnVersionChange, boolean requireReadAll, int joinDelayTicks, boolean welcomeTitleEnabled, int titleFadeInTicks, int titleStayTicks, int titleFadeOutTicks, Sound welcomeSound, int guiSize, Material fillerMaterial, Material infoMaterial, Material progressMaterial, Material previousMaterial, Material nextMaterial, Material backMaterial, Material acceptMaterial, Material lockedMaterial, List<RuleCategory> categories) {
    public static RulesSettings load(ConfigService configs) {
        ConfigView view = configs.view(ConfigFile.MODULES);
        String base = "modules.rules.";
        List<RuleCategory> categories = new ArrayList<>();
        for (String id : view.getSectionKeys(base + "categories")) {
            String categoryBase = base + "categories." + id + ".";
            List<List<String>> pages = new ArrayList<>();
            // Page keys are sorted once and stored next to the pages in the same order. When pages
            // are configured, index i in pages and in pageKeys refers to the same key.
            List<String> pageKeys = new ArrayList<>(view.getSectionKeys(categoryBase + "pages"));
            pageKeys.sort(RulesSettings::comparePageKeys);
            for (String pageKey : pageKeys) {
                pages.add(view.getStringList(categoryBase + "pages." + pageKey));
            }
            // A category without pages gets one placeholder page, so the GUI and the page clamping
            // in RulesService always have at least one page.
            if (pages.isEmpty()) {
                pages.add(List.of("&7No rules configured for this category."));
            }
            // A missing description becomes an empty list.
            List<String> description = view.contains(categoryBase + "description")
                    ? view.getStringList(categoryBase + "description")
                    : List.of();
            categories.add(new RuleCategory(
                    id,
                    view.getString(categoryBase + "display-name", id),
                    view.getMaterial(categoryBase + "icon"),
                    view.getInt(categoryBase + "order", -100_000, 100_000),
                    description,
                    List.copyOf(pageKeys),
                    List.copyOf(pages)
            ));
        }
        // Equal order values fall back to the id, so the category order is fully determined by the
        // config.
        categories.sort(Comparator.comparingInt(RuleCategory::order).thenComparing(RuleCategory::id));
        return new RulesSettings(
                view.getString(base + "version"),
                view.getBoolean(base + "first-join-acceptance"),
                view.getBoolean(base + "require-reacceptance-on-version-change"),
                view.getBoolean(base + "require-read-all", true),
                optionalInt(view, base + "join-delay-ticks", 20, 0, 200),
                view.getBoolean(base + "welcome-title.enabled", true),
                optionalInt(view, base + "welcome-title.fade-in-ticks", 10, 0, 200),
                optionalInt(view, base + "welcome-title.stay-ticks", 50, 1, 400),
                optionalInt(view, base + "welcome-title.fade-out-ticks", 10, 0, 200),
                optionalSound(view, base + "welcome-title.sound", Sound.BLOCK_NOTE_BLOCK_CHIME),
                view.getInt(base + "gui.size", 27, 54),
                optionalMaterial(view, base + "gui.filler-material", Material.BLACK_STAINED_GLASS_PANE),
                optionalMaterial(view, base + "gui.info-material", Material.NETHER_STAR),
                optionalMaterial(view, base + "gui.progress-material", Material.EXPERIENCE_BOTTLE),
                view.getMaterial(base + "gui.previous-material"),
                view.getMaterial(base + "gui.next-material"),
                view.getMaterial(base + "gui.back-material"),
                view.getMaterial(base + "gui.accept-material"),
                optionalMaterial(view, base + "gui.locked-material", Material.RED_WOOL),
                List.copyOf(categories)
        );
    }

    /**
     * A present value goes through the bounded getInt. The fallback is used only when the path is
     * missing; for example, no join-delay-ticks gives 20.
     */
    private static int optionalInt(ConfigView view, String path, int fallback, int min, int max) {
        return view.contains(path) ? view.getInt(path, min, max) : fallback;
    }

    private static Material optionalMaterial(ConfigView view, String path, Material fallback) {
        return view.contains(path) ? view.getMaterial(path) : fallback;
    }

    private static Sound optionalSound(ConfigView view, String path, Sound fallback) {
        return view.contains(path) ? view.getSound(path) : fallback;
    }

    /**
     * Numeric keys compare as numbers, so "1", "2", "10" keep that order instead of "1", "10",
     * "2". If either key is not a number, both compare as case-insensitive text.
     */
    private static int comparePageKeys(String left, String right) {
        try {
            return Integer.compare(Integer.parseInt(left), Integer.parseInt(right));
        } catch (NumberFormatException ignored) {
            return left.compareToIgnoreCase(right);
        }
    }
}
