package vrx.nexcore.module.economy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import vrx.nexcore.module.economy.EconomyTransactionLogic;
import vrx.nexcore.module.economy.MoneyMath;

class EconomyCommandRulesTest {
    private static final BigDecimal MIN = new BigDecimal("1");
    private static final BigDecimal MAX = new BigDecimal("1000");

    @Test
    void amountsMustBePositiveNumbersWithinTheMoneyRange() {
        assertEquals(new BigDecimal("12.5000"), EconomyCommandSupport.parseAmount("12,5", false));
        assertNull(EconomyCommandSupport.parseAmount("ten", false));
        assertNull(EconomyCommandSupport.parseAmount("-3", false));
        assertNull(EconomyCommandSupport.parseAmount("0", false));
        assertNull(EconomyCommandSupport.parseAmount("1e20", false));
        assertEquals(new BigDecimal("0.0000"), EconomyCommandSupport.parseAmount("0", true));
    }

    @Test
    void paymentsToOneselfOrOutsideTheTransferLimitsAreRefused() {
        UUID payer = UUID.randomUUID();
        UUID payee = UUID.randomUUID();
        assertEquals("economy.pay-self", PayCommandHandler.refusal(payer, payer, new BigDecimal("5"), MIN, MAX));
        assertEquals("economy.pay-minimum", PayCommandHandler.refusal(payer, payee, new BigDecimal("0.5"), MIN, MAX));
        assertEquals("economy.pay-maximum", PayCommandHandler.refusal(payer, payee, new BigDecimal("1000.01"), MIN, MAX));
        assertNull(PayCommandHandler.refusal(payer, payee, MAX, MIN, MAX));
    }

    @Test
    void insufficientFundsAreRefusedAndReported() {
        assertThrows(IllegalArgumentException.class, () -> EconomyTransactionLogic.withdrawBalance(new BigDecimal("10"), new BigDecimal("10.01")));
        assertEquals("economy.insufficient-funds", EconomyCommandSupport.failureKey("insufficient-funds"));
        assertEquals("economy.receiver-max-balance", EconomyCommandSupport.failureKey("receiver-max-balance"));
    }

    @Test
    void taxIsChargedToTheSenderOnTopOfTheAmount() {
        BigDecimal amount = new BigDecimal("200");
        BigDecimal tax = MoneyMath.percent(amount, new BigDecimal("2.5")).add(new BigDecimal("1"));
        assertEquals(new BigDecimal("206.0000"), EconomyTransactionLogic.transferDebit(amount, tax));
    }
}
