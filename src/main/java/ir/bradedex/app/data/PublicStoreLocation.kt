package ir.bradedex.app.data

/**
 * Public store/contact location.
 */
data class PublicStoreLocation(
    val name: String,
    val address: String,
    val city: String? = null,
    val province: String? = null,
    val phone: String? = null,
    val hours: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
