/*
 * Reads the economy module's settings once from the modules configuration into an immutable
 * holder, and serves them to callers along with two derived operations. Every monetary setting
 * passes through MoneyMath.normalize on load, so each stored amount has four decimal places and
 * lies within the storage range. format passes amounts to MoneyFormatter with the configured
 * currency names and pattern. calculateTax combines the percentage and fixed tax through
 * MoneyMath. A configuration change only takes effect when load is called again and the new
 * instance is used.
 */
package vrx.nexcore.module.economy;

import java.math.BigDecimal;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public final class EconomySettings {
    private final BigDecimal startingBalance;
    private final BigDecimal maxBalance;
    private final BigDecimal minimumTransfer;
    private final BigDecimal maximumTransfer;
    private final boolean taxesEnabled;
    /**
     * Held in percent units, so 2.5 means two and a half percent rather than a fraction of one.
     */
    private final BigDecimal taxPercent;
    private final BigDecimal taxFixed;
    private final String currencySingular;
    private final String currencyPlural;
    /**
     * Display pattern passed to MoneyFormatter, which substitutes its {amount} and {currency}
     * placeholders and any literal #,##0.00.
     */
    private final String format;
    private final int historyLimit;
    private final int baltopLimit;

    private EconomySettings(
            BigDecimal startingBalance,
            BigDecimal maxBalance,
            BigDecimal minimumTransfer,
            BigDecimal maximumTransfer,
            boolean taxesEnabled,
            BigDecimal taxPercent,
            BigDecimal taxFixed,
            String currencySingular,
            String currencyPlural,
            String format,
            int historyLimit,
            int baltopLimit
    ) {
        this.startingBalance = startingBalance;
        this.maxBalance = maxBalance;
        this.minimumTransfer = minimumTransfer;
        this.maximumTransfer = maximumTransfer;
        this.taxesEnabled = taxesEnabled;
        this.taxPercent = taxPercent;
        this.taxFixed = taxFixed;
        this.currencySingular = currencySingular;
        this.currencyPlural = currencyPlural;
        this.format = format;
        this.historyLimit = historyLimit;
        this.baltopLimit = baltopLimit;
    }

    /**
     * Every key sits under modules.economy. and falls back to the shown default when absent;
     * monetary values are read as strings and parsed by decimal, which keeps their exact decimal
     * digits.
     */
    public static EconomySettings load(ConfigService service) {
        ConfigView view = service.view(ConfigFile.MODULES);
        String base = "modules.economy.";
        return new EconomySettings(
                decimal(view, base + "starting-balance", "100.00"),
                decimal(view, base + "max-balance", "1000000000.00"),
                decimal(view, base + "transfer.minimum", "0.01"),
                decimal(view, base + "transfer.maximum", "1000000.00"),
                view.getBoolean(base + "tax.enabled", false),
                decimal(view, base + "tax.percent", "0.00"),
                decimal(view, base + "tax.fixed", "0.00"),
                view.getString(base + "currency.singular", "coin"),
                view.getString(base + "currency.plural", "coins"),
                view.getString(base + "currency.format", "#,##0.00 {currency}"),
                view.getInt(base + "history-limit", 1, 100),
                view.getInt(base + "baltop-limit", 1, 100)
        );
    }

    /**
     * A configured value that is not a valid number makes the BigDecimal constructor throw
     * NumberFormatException, and one beyond the storage range makes normalize throw, so load fails
     * instead of returning partial settings.
     */
    private static BigDecimal decimal(ConfigView view, String path, String fallback) {
        return MoneyMath.normalize(new BigDecimal(view.getString(path, fallback)));
    }

    public String format(BigDecimal value) {
        return MoneyFormatter.format(value, currencySingular, currencyPlural, format);
    }

    /**
     * Example with tax enabled at 2.5 percent and 0.10 fixed: an amount of 50.00 gives 1.2500 from
     * percent, plus 0.1000, for 1.3500; the fixed part is added whatever the amount.
     */
    public BigDecimal calculateTax(BigDecimal amount) {
        if (!taxesEnabled) {
            return MoneyMath.normalize(BigDecimal.ZERO);
        }
        return MoneyMath.normalize(MoneyMath.percent(amount, taxPercent).add(taxFixed));
    }

    public BigDecimal startingBalance() { return startingBalance; }
    public BigDecimal maxBalance() { return maxBalance; }
    public BigDecimal minimumTransfer() { return minimumTransfer; }
    public BigDecimal maximumTransfer() { return maximumTransfer; }
    public boolean taxesEnabled() { return taxesEnabled; }
    public BigDecimal taxPercent() { return taxPercent; }
    public BigDecimal taxFixed() { return taxFixed; }
    public String currencySingular() { return currencySingular; }
    public String currencyPlural() { return currencyPlural; }
    public int historyLimit() { return historyLimit; }
    public int baltopLimit() { return baltopLimit; }
}
