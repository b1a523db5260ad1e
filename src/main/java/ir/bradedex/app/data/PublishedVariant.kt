/*
 * Holds one published variant's id, title, price and in-stock flag as values.
 */
package ir.bradedex.app.data

data class PublishedVariant(
    val id: String,
    val title: String,
    val price: Double,
    val inStock: Boolean,
)
