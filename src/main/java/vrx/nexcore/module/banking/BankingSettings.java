/*
 * Holds the banking configuration read from the modules config file, with money values parsed by
 * MoneyMath, and computes the transfer fee.
 */
package vrx.nexcore.module.banking;

import java.math.BigDecimal;
import java.time.Duration;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;
import vrx.nexcore.module.economy.MoneyMath;

public record BankingSettings(BigDecimal maxBalance,BigDecimal transferFeePercent,BigDecimal transferFeeFixed,boolean interestEnabled,BigDecimal interestPercent,Duration interestInterval,int historyLimit,Duration cacheTtl,BigDecimal adminQuickAmount){
    /**
     * interest.enabled defaults to false when absent. Every other field is read without a default
     * here.
     */
    public static BankingSettings load(ConfigService c){ConfigView v=c.view(ConfigFile.MODULES); return new BankingSettings(MoneyMath.parse(v.getString("modules.banking.max-balance")),MoneyMath.parse(v.getString("modules.banking.transfer-fee.percent")),MoneyMath.parse(v.getString("modules.banking.transfer-fee.fixed")),v.getBoolean("modules.banking.interest.enabled",false),MoneyMath.parse(v.getString("modules.banking.interest.percent")),v.getDuration("modules.banking.interest.interval"),v.getInt("modules.banking.history-limit",1,100),v.getDuration("modules.banking.cache-ttl"),MoneyMath.parse(v.getString("modules.banking.admin-quick-amount")));}
    /**
     * The fee is amount * percent / 100 + fixed, then normalized. For example, 250 at 2 percent
     * with a fixed fee of 1 gives 5 + 1 = 6. Dividing by 100 always yields a terminating decimal,
     * so the unscaled divide cannot throw.
     */
    public BigDecimal transferFee(BigDecimal amount){BigDecimal p=amount.multiply(transferFeePercent).divide(new BigDecimal("100"));return MoneyMath.normalize(p.add(transferFeeFixed));}
}
