/*
 * Pairs a variant id with a quantity and unit price for one checkout line.
 */
package ir.bradedex.app.data

data class VerifiedCheckoutLine(
    val variantId: String,
    val quantity: Int,
    val unitPrice: Double,
)
