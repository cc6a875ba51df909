/*
 * Holds each player's current nickname in memory, reads and writes it through the nickname
 * repository, checks proposed nicknames against NicknameSettings, and mirrors the result onto
 * display name, tab list name and a per-player scoreboard team. Storage methods return futures
 * whose callbacks update the cache, and callers such as NicknameCommand apply visuals afterwards
 * on the main thread. Uniqueness rests on normalize, which translates ampersand codes, strips them
 * and lowercases the rest before storage and lookup. reload and shutdown walk all online players
 * to reapply or undo what applyVisuals set up.
 */
package vrx.nexcore.module.nicknames;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.NicknameDto;
import vrx.nexcore.database.repository.NicknameRepository;
import vrx.nexcore.placeholder.PlaceholderManager;

/** Authoritative nickname state, validation, cache and safe name/tab/nametag visuals. */
public final class NicknameService {
    private final JavaPlugin plugin;
    private final DatabaseManager database;
    private final PlaceholderManager placeholders;
    /**
     * Replaced as a whole by reload; volatile so readers see the new record once it is assigned.
     */
    private volatile NicknameSettings settings;
    /**
     * Concurrent because load, set and remove change it inside future callbacks, which may run on
     * whatever thread completes the database future.
     */
    private final Map<UUID, String> cache = new ConcurrentHashMap<>();
    /**
     * Team name applyNametag created for each player; clearNametag uses it to unregister that
     * team.
     */
    private final Map<UUID, String> teamNames = new HashMap<>();
    /**
     * Players already warned about a foreign scoreboard team, so the warning is logged once per
     * player until shutdown clears the set.
     */
    private final Set<UUID> nametagConflictLogged = new HashSet<>();

    /**
     * Creates the nickname service.
     */
    public NicknameService(JavaPlugin plugin, DatabaseManager database, PlaceholderManager placeholders, NicknameSettings settings) { this.plugin = plugin; this.database = database; this.placeholders = placeholders; this.settings = settings; }

    /**
     * Applies fresh nickname settings to the live service.
     */
    public void reload(NicknameSettings settings) { this.settings = settings; for (Player player : plugin.getServer().getOnlinePlayers()) applyVisuals(player, cache.get(player.getUniqueId())); }

    /**
     * Loads a player's nickname into the service cache.
     */
    public CompletableFuture<Optional<String>> load(UUID uuid) { return database.nicknames().findByPlayer(uuid).thenApply(found -> { found.ifPresentOrElse(n -> cache.put(uuid, n.nickname()), () -> cache.remove(uuid)); return found.map(NicknameDto::nickname); }); }
    /**
     * Stores or replaces a player's nickname in persistent storage.
     */
    public CompletableFuture<NicknameRepository.SetResult> set(UUID uuid, String rawNickname) {
        String normalized = normalize(rawNickname);
        // The raw text keeps its codes for display while the normalized form is stored beside it,
        // e.g. &aBob_1 is stored with bob_1. The cache changes only on SUCCESS, so a DUPLICATE
        // keeps the previous cached nickname.
        return database.nicknames().set(new NicknameDto(uuid, rawNickname, normalized, System.currentTimeMillis())).thenApply(result -> { if (result == NicknameRepository.SetResult.SUCCESS) cache.put(uuid, rawNickname); return result; });
    }
    /**
     * Deletes a player's stored nickname and clears the cache entry.
     */
    public CompletableFuture<Void> remove(UUID uuid) { return database.nicknames().delete(uuid).thenRun(() -> cache.remove(uuid)); }
    /**
     * Finds the player associated with a nickname.
     */
    public CompletableFuture<Optional<NicknameDto>> lookupRealName(String nickname) { return database.nicknames().findByNickname(normalize(nickname)); }
    /**
     * Returns the cached nickname for a player.
     */
    public String getNickname(UUID uuid) { return cache.get(uuid); }

    /**
     * Validates a nickname entered from a panel.
     */
    public Validation validatePanel(String raw) {
        // Panel input is checked only against the global color and format switches, the allowed
        // characters and the maximum length; there is no permission, minimum length or
        // blocked-name test here.
        if (raw == null || raw.isBlank()) return Validation.INVALID;
        if (containsColor(raw) && !settings.colors()) return Validation.COLORS_NOT_ALLOWED;
        if (containsFormatting(raw) && !settings.formatting()) return Validation.FORMATTING_NOT_ALLOWED;
        String plain = plain(raw);
        // Codes are detected on the raw text but characters are tested on the stripped text, so an
        // ampersand that forms no valid code survives; e.g. &zBob stays &zBob and returns INVALID.
        if (!plain.matches("[A-Za-z0-9_]+")) return Validation.INVALID;
        if (plain.length() > settings.maxLength()) return Validation.TOO_LONG;
        return Validation.OK;
    }

    /**
     * Validates a nickname entered directly by a player or staff member.
     */
    public Validation validate(Player actor, String raw, boolean adminBypass) {
        if (raw == null || raw.isBlank()) return Validation.INVALID;
        boolean hasColors = containsColor(raw);
        boolean hasFormats = containsFormatting(raw);
        // adminBypass skips only the per-player color and format permissions; if the server
        // disables colors or formatting, a bypassing actor still gets COLORS_NOT_ALLOWED or
        // FORMATTING_NOT_ALLOWED.
        if (hasColors && (!settings.colors() || (!adminBypass && !actor.hasPermission("nexcore.nicknames.color")))) return Validation.COLORS_NOT_ALLOWED;
        if (hasFormats && (!settings.formatting() || (!adminBypass && !actor.hasPermission("nexcore.nicknames.format")))) return Validation.FORMATTING_NOT_ALLOWED;
        String plain = plain(raw);
        if (!plain.matches("[A-Za-z0-9_]+")) return Validation.INVALID;
        // With the bypass, length limits and the blocked list are skipped, but the character rule
        // above still applies.
        if (!adminBypass && plain.length() < settings.minLength()) return Validation.TOO_SHORT;
        if (!adminBypass && plain.length() > settings.maxLength()) return Validation.TOO_LONG;
        // Blocked entries are compared case-insensitively with the stripped text, so &cAdmin
        // matches a blocked entry admin.
        if (!adminBypass && settings.blockedNames().stream().anyMatch(v -> v.equalsIgnoreCase(plain))) return Validation.BLOCKED;
        return Validation.OK;
    }

    /**
     * Applies nickname display names, tab names and scoreboard teams to a player.
     */
    public void applyVisuals(Player player, String nickname) {
        // Any team from an earlier call is unregistered first, so changing or removing a nickname
        // does not leave this service's old nametag behind; a null nickname restores the real
        // name.
        clearNametag(player);
        if (nickname == null) {
            player.setDisplayName(player.getName());
            // The tab name is reset only when tab list support is enabled, unlike clearVisuals,
            // which always resets it.
            if (settings.tablistEnabled()) player.setPlayerListName(player.getName());
            placeholders.invalidateRuntime(player.getUniqueId());
            return;
        }
        String colored = color(nickname);
        player.setDisplayName(colored);
        if (settings.tablistEnabled()) player.setPlayerListName(colored);
        if (settings.nametagEnabled()) applyNametag(player, colored);
        placeholders.invalidateRuntime(player.getUniqueId());
    }

    /**
     * Removes nickname display names, tab names and scoreboard visual state.
     */
    public void clearVisuals(Player player) {
        clearNametag(player);
        player.setDisplayName(player.getName());
        player.setPlayerListName(player.getName());
        placeholders.invalidateRuntime(player.getUniqueId());
    }

    /**
     * Clears all visual state and runtime cache owned by the service.
     */
    public void shutdown() { for (Player player : plugin.getServer().getOnlinePlayers()) clearVisuals(player); cache.clear(); teamNames.clear(); nametagConflictLogged.clear(); }
    /**
     * Removes legacy color/format codes from nickname text.
     */
    public String plain(String nickname) { return ChatColor.stripColor(color(nickname)); }
    /**
     * Normalizes a nickname for unique storage and lookup.
     */
    public String normalize(String nickname) { return plain(nickname).toLowerCase(Locale.ROOT); }
    /**
     * Converts supported ampersand color/format sequences to Bukkit colors.
     */
    public String color(String value) { return ChatColor.translateAlternateColorCodes('&', value); }

    /**
     * Players already in a team other than their own ncn_ team are skipped, so teams set up by
     * other code are not touched.
     */
    private void applyNametag(Player player, String coloredNickname) {
        Scoreboard scoreboard = plugin.getServer().getScoreboardManager().getMainScoreboard();
        Team existing = scoreboard.getEntryTeam(player.getName());
        if (existing != null && !existing.getName().equals(teamName(player.getUniqueId()))) {
            if (nametagConflictLogged.add(player.getUniqueId())) plugin.getLogger().warning("Nickname nametag integration skipped for " + player.getName() + ": player already belongs to scoreboard team '" + existing.getName() + "'.");
            return;
        }
        // Team names use the first 12 hex digits of the UUID without dashes, e.g.
        // 123e4567-e89b-12d3-a456-426614174000 gives ncn_123e4567e89b.
        String teamName = teamName(player.getUniqueId());
        Team team = scoreboard.getTeam(teamName);
        // Reuses a team of that name if the main scoreboard already has one, otherwise registers
        // it.
        if (team == null) team = scoreboard.registerNewTeam(teamName);
        String prefix = color(settings.nametagPrefixFormat().replace("{nickname}", coloredNickname));
        String suffix = color(settings.nametagSuffixFormat().replace("{nickname}", coloredNickname));
        // Prefix and suffix are cut to their first 64 characters after {nickname} is filled in and
        // codes are translated.
        team.setPrefix(limit(prefix, 64));
        team.setSuffix(limit(suffix, 64));
        team.addEntry(player.getName());
        teamNames.put(player.getUniqueId(), teamName);
    }

    private void clearNametag(Player player) {
        // Removing the map entry first makes a repeat call do nothing; the whole team is
        // unregistered because applyNametag adds only this player to it.
        String teamName = teamNames.remove(player.getUniqueId());
        if (teamName == null) return;
        Scoreboard scoreboard = plugin.getServer().getScoreboardManager().getMainScoreboard();
        Team team = scoreboard.getTeam(teamName);
        if (team != null) team.unregister();
    }

    /**
     * Builds the deterministic scoreboard team name for a player's nametag.
     */
    private String teamName(UUID uuid) { return "ncn_" + uuid.toString().replace("-", "").substring(0, 12); }
    private String limit(String value, int max) { return value.length() <= max ? value : value.substring(0, max); }
    /**
     * Matches an ampersand followed by a hex digit anywhere; (?s) lets the dot cross line breaks,
     * so multi-line input is scanned in full.
     */
    private boolean containsColor(String value) { return value.matches("(?s).*&[0-9a-fA-F].*"); }
    /**
     * Treats &k to &o and &r, in either case, as formatting; e.g. &lBob counts as formatting but
     * not as color.
     */
    private boolean containsFormatting(String value) { return value.matches("(?s).*&[k-oK-OrR].*"); }

    /** Outcome of a nickname policy check. */
    public enum Validation { OK, TOO_SHORT, TOO_LONG, INVALID, BLOCKED, COLORS_NOT_ALLOWED, FORMATTING_NOT_ALLOWED }
}
