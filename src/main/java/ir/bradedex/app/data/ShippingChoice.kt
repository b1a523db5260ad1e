/*
 * Describes one shipping option by id and name, with an amount and postpaid flag.
 */
package ir.bradedex.app.data

data class ShippingChoice(
    val id: String,
    val name: String,
    val amount: Double,
    val postpaid: Boolean,
)
