/*
 * Gates real orders: a cart passes only with a confirmed quote, 1 to 12 lines and every line
 * checked. requireLiveOrderAllowed throws where canPlaceOrder returns false.
 */
package ir.bradedex.app.data

object CheckoutSafety {
    private val uuid = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    fun canPlaceOrder(items: List<VerifiedCheckoutLine>, confirmedQuote: Boolean): Boolean = confirmedQuote &&
        items.isNotEmpty() &&
        items.size <= 12 &&
        items.all {
            // One line with quantity 0 or 21, a non-UUID variantId, or a NaN, infinite or negative
            // price fails the whole cart.
            uuid.matches(it.variantId) && it.quantity in 1..20 && it.unitPrice.isFinite() && it.unitPrice >= 0.0
        }

    fun requireLiveOrderAllowed(items: List<VerifiedCheckoutLine>, confirmedQuote: Boolean) {
        if (!canPlaceOrder(items, confirmedQuote)) {
            throw IllegalStateException("Unverified cart cannot place a real order")
        }
    }
}
