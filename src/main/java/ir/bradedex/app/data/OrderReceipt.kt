/*
 * Holds an order's id, number, payable amount and currency code as one value with value-based
 * equality.
 */
package ir.bradedex.app.data

data class OrderReceipt(val id: String, val number: String, val payableAmount: Double, val currencyCode: String)
