/*
 * Holds a store's id, name and currency code, plus a nullable custom domain.
 */
package ir.bradedex.app.data

data class StoreInfo(
    val id: String,
    val name: String,
    val currencyCode: String,
    val customDomain: String?,
)
