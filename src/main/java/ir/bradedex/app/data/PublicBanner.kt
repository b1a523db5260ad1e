/*
 * Pairs a banner image URL with an optional destination path, which defaults to null.
 */
package ir.bradedex.app.data

data class PublicBanner(
    val imageUrl: String,
    val destinationPath: String? = null
)
