/*
 * Economy presets the wizard cycles through, each holding a label plus a starting balance and
 * currency names that are written into config on apply. CURRENT leaves all three null so the
 * existing values are kept.
 */
package vrx.nexcore.setup;

public enum SetupEconomyProfile {
    CURRENT("Current values", null, null, null),
    STANDARD("Standard", "100.00", "coin", "coins"),
    ZERO_START("Zero start", "0.00", "coin", "coins"),
    HIGH_START("High start", "1000.00", "credit", "credits");

    private final String displayName;

    private final String startingBalance;

    private final String singular;

    private final String plural;
    SetupEconomyProfile(String displayName, String startingBalance, String singular, String plural) {
        this.displayName = displayName;
        this.startingBalance = startingBalance;
        this.singular = singular;
        this.plural = plural;
    }
    public String displayName() { return displayName; }
    public String startingBalance() { return startingBalance; }
    public String singular() { return singular; }
    public String plural() { return plural; }
    /**
     * Wraps around, so the last profile's next() returns the first, CURRENT.
     */
    public SetupEconomyProfile next() {
        SetupEconomyProfile[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}
