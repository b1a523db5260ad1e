/*
 * Groups a payment provider with its name, description and payment mode as one value with
 * value-based equality.
 */
package ir.bradedex.app.data

data class PaymentOption(val provider: String, val name: String, val description: String, val paymentMode: String)
