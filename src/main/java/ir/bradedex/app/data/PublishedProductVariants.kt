/*
 * Groups a product path and kind string with its list of published variants.
 */
package ir.bradedex.app.data

data class PublishedProductVariants(
    val productPath: String,
    val kind: String,
    val variants: List<PublishedVariant>,
)
