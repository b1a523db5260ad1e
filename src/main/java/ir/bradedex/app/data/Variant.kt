/*
 * Holds a variant's price, nullable compare-at price, stock quantity, and stock and
 * inventory-tracking flags.
 */
package ir.bradedex.app.data

data class Variant(
    val id: String,
    val title: String,
    val price: Double,
    val compareAtPrice: Double?,
    val stockQuantity: Int,
    val inStock: Boolean,
    val trackInventory: Boolean,
)
