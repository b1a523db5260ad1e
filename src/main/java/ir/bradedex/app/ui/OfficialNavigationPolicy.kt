/*
 * Parses raw URL strings with java.net.URI to decide between in-app and external-browser
 * navigation, and returns false when parsing fails.
 */
package ir.bradedex.app.ui

import java.net.URI

object OfficialNavigationPolicy {
    /**
     * Requires https, one of the two fixed hosts, no user info, and the default port or 443.
     */
    fun isOfficialNavigation(raw: String): Boolean {
        return try {
            val uri = URI(raw)
            uri.scheme.equals("https", true) &&
                (uri.host.equals("shop.example", true) || uri.host.equals("www.shop.example", true)) &&
                uri.userInfo == null &&
                (uri.port == -1 || uri.port == 443)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Applies the same rules, except that any non-blank host passes.
     */
    fun isAllowedInExternalBrowser(raw: String): Boolean {
        return try {
            val uri = URI(raw)
            uri.scheme.equals("https", true) &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null &&
                (uri.port == -1 || uri.port == 443)
        } catch (_: Exception) {
            false
        }
    }
}
