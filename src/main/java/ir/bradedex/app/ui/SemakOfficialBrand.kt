/*
 * Holds the remote logo and icon URLs and checks both against SitePolicy.
 */
package ir.bradedex.app.ui

import ir.bradedex.app.data.SitePolicy

object SemakOfficialBrand {
    const val logoUrl: String =
        "https://shop.example/api/storefront/assets/00000000-0000-0000-0000-000000000001/00000000-0000-0000-0000-000000000002"
    const val iconUrl: String =
        "https://shop.example/api/storefront/assets/00000000-0000-0000-0000-000000000001/00000000-0000-0000-0000-000000000003"

    /**
     * False if SitePolicy.allowUrl rejects either URL.
     */
    fun trustedLogo(): Boolean = SitePolicy.allowUrl(logoUrl) && SitePolicy.allowUrl(iconUrl)
}
