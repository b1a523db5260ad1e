/*
 * Holds one category; parentId and imageUrl are null when absent from the feed.
 */
package ir.bradedex.app.data

data class Category(
    val id: String,
    val name: String,
    val slug: String,
    val parentId: String?,
    val imageUrl: String?,
)
