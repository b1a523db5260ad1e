package ir.bradedex.app.data

/**
 * Official public contact data.
 */
data class PublicStoreContact(
    val supportPhone: String? = null,
    val locations: List<PublicStoreLocation> = emptyList(),
    val socialLinks: List<PublicSocialLink> = emptyList(),
)
