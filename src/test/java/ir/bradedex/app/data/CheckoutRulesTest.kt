/*
 * Covers the checks made before an order goes out. CheckoutSafety.canPlaceOrder is expected to
 * need a confirmed quote and a non-empty, bounded list of lines, each with a UUID variant, a
 * quantity from 1 to 20 and a finite non-negative price. requireLiveOrderAllowed throws
 * IllegalStateException without a confirmed quote. CheckoutAddress.valid refuses a missing name,
 * place or street, a bad mobile or a foreign country code.
 */
package ir.bradedex.app.data

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CheckoutRulesTest {
    /**
     * The reference line: a UUID variant, quantity 2, unit price 1500. Each bad case below copies
     * it with one field changed.
     */
    private val line = VerifiedCheckoutLine("11111111-1111-4111-8111-111111111111", 2, 1500.0)

    @Test
    fun orderNeedsAConfirmedQuoteAndSafeLines() {
        assertTrue(CheckoutSafety.canPlaceOrder(listOf(line), confirmedQuote = true))
        assertFalse(CheckoutSafety.canPlaceOrder(listOf(line), confirmedQuote = false))
        assertFalse(CheckoutSafety.canPlaceOrder(emptyList(), true))
        // Thirteen copies of a line that passes alone are refused, so the limit is on the number
        // of lines.
        assertFalse(CheckoutSafety.canPlaceOrder(List(13) { line }, true))
        // Each faulty line is sent next to the good one, so a single bad line must sink the whole
        // order.
        listOf(line.copy(variantId = "variant-1"), line.copy(quantity = 0), line.copy(quantity = 21), line.copy(unitPrice = Double.NaN), line.copy(unitPrice = -1.0))
            .forEach { assertFalse(it.toString(), CheckoutSafety.canPlaceOrder(listOf(line, it), true)) }
        assertTrue(runCatching { CheckoutSafety.requireLiveOrderAllowed(listOf(line), false) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun addressNeedsAnIranianMobileAndThePlace() {
        val address = CheckoutAddress("Sara", "09121234567", "Tehran", "Tehran", "", "Street 1")
        assertTrue(address.valid())
        listOf(
            address.copy(customerPhone = "9121234567"), address.copy(customerPhone = "0912123456a"), address.copy(customerName = " "),
            address.copy(recipientName = ""), address.copy(city = ""), address.copy(province = ""), address.copy(street = ""), address.copy(countryCode = "DE"),
        ).forEach { assertFalse(it.toString(), it.valid()) }
    }
}
