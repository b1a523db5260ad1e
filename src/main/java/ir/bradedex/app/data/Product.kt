package ir.bradedex.app.data

/**
 * Both derived properties rescan variants in list order on every access, so variant order decides
 * which variant is bought or previewed.
 */
data class Product(
    val id: String,
    val name: String,
    val slug: String,
    val categoryId: String,
    val brand: String?,
    val description: String?,
    val variants: List<Variant>
) {
    /** The first in-stock variant, or null when every variant is out of stock. */
    val purchasable: Variant? get() = variants.firstOrNull { it.inStock }

    /**
     * Prefers an in-stock variant, but on a fully out-of-stock product falls back
     * to the first variant; null only when there are no variants.
     */
    val preview: Variant? get() = purchasable ?: variants.firstOrNull()
}
