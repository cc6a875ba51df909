/*
 * Checks amount parsing in EconomyCommandSupport and the refusal keys that PayCommandHandler gives
 * for payments outside a range of 1 to 1000.
 */
package vrx.nexcore.module.economy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class EconomyCommandRulesTest {
    private static final BigDecimal MIN = new BigDecimal("1");
    private static final BigDecimal MAX = new BigDecimal("1000");

    @Test
    void amountsMustBePositiveNumbersWithinTheMoneyRange() {
        // A comma is read as the decimal point, and the result has four decimal places; BigDecimal
        // equality compares scale, so a result of 12.5 would not pass.
        assertEquals(new BigDecimal("12.5000"), EconomyCommandSupport.parseAmount("12,5", false));
        assertNull(EconomyCommandSupport.parseAmount("ten", false));
        assertNull(EconomyCommandSupport.parseAmount("-3", false));
        assertNull(EconomyCommandSupport.parseAmount("0", false));
        assertNull(EconomyCommandSupport.parseAmount("1e20", false));
        // The second argument lets zero through, still with four decimal places.
        assertEquals(new BigDecimal("0.0000"), EconomyCommandSupport.parseAmount("0", true));
    }

    @Test
    void paymentsOutsideTheTransferLimitsAreRefused() {
        UUID payer = UUID.randomUUID();
        UUID payee = UUID.randomUUID();
        assertEquals("economy.pay-minimum", PayCommandHandler.refusal(payer, payee, new BigDecimal("0.5"), MIN, MAX));
        assertEquals("economy.pay-maximum", PayCommandHandler.refusal(payer, payee, new BigDecimal("1000.01"), MIN, MAX));
        // A payment of exactly the maximum is allowed, so the upper bound is inclusive.
        assertNull(PayCommandHandler.refusal(payer, payee, MAX, MIN, MAX));
    }
}
