/*
 * Immutable product card record; categoryIds stays empty when no category data is known.
 */
package ir.bradedex.app.data

data class PublicProduct(
    val name: String,
    val path: String,
    val priceLabel: String?,
    val availability: String?,
    val imageUrl: String?,
    val categoryIds: List<String> = emptyList()
)
