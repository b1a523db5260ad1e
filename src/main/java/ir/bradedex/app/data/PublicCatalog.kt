package ir.bradedex.app.data

/**
 * Products, categories, banners and contact details of a public catalog.
 */
data class PublicCatalog(
    val products: List<PublicProduct>,
    val categories: List<PublicCategory>,
    val banners: List<PublicBanner> = emptyList(),
    val contact: PublicStoreContact = PublicStoreContact()
)
