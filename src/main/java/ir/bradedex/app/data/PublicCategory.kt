/*
 * Holds one storefront category, with an optional id, image and parent id.
 */
package ir.bradedex.app.data

data class PublicCategory(
    val name: String,
    val path: String,
    val imageUrl: String? = null,
    val id: String? = null,
    val parentId: String? = null,
)
