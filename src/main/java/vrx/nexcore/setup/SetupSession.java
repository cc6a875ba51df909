/*
 * Holds one player's in-progress wizard choices. These are the preset (starting at SURVIVAL), an
 * insertion-ordered set of module IDs that callers edit in place through modules(), and the
 * economy profile (starting at CURRENT).
 */
package vrx.nexcore.setup;

import java.util.LinkedHashSet;
import java.util.Set;

final class SetupSession {
    private SetupPreset preset = SetupPreset.SURVIVAL;

    private final LinkedHashSet<String> modules;

    private SetupEconomyProfile economyProfile = SetupEconomyProfile.CURRENT;
    SetupSession(Set<String> modules) { this.modules = new LinkedHashSet<>(modules); }
    SetupPreset preset() { return preset; }
    void preset(SetupPreset preset) { this.preset = preset; }
    Set<String> modules() { return modules; }
    SetupEconomyProfile economyProfile() { return economyProfile; }
    void economyProfile(SetupEconomyProfile profile) { this.economyProfile = profile; }
}
