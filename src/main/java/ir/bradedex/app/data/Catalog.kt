/*
 * Bundles the store details with its categories and products in one value.
 */
package ir.bradedex.app.data

data class Catalog(
    val store: StoreInfo,
    val categories: List<Category>,
    val products: List<Product>,
)
