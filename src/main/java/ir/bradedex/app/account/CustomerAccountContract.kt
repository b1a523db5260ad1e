/*
 * Checks customer API paths against a fixed list of readable sections and a pattern of writable
 * paths, builds their shop URLs and maps section paths to display labels.
 */
package ir.bradedex.app.account

import ir.bradedex.app.data.SitePolicy

object CustomerAccountContract {
    val sections = listOf(
        "profile",
        "orders",
        "addresses",
        "wallet",
        "loyalty",
        "favorites",
        "article-favorites",
        "support/messages",
        "notifications"
    )

    // Paths that accept writes; item paths carry a 36-character UUID.
    private val mutationPaths = Regex("^(profile|addresses|support/messages|notifications/read-all|loyalty/redeem|addresses/[0-9a-fA-F-]{36}|favorites/[0-9a-fA-F-]{36}|article-favorites/[0-9a-fA-F-]{36}|notifications/[0-9a-fA-F-]{36}/read)$")

    fun accountUrl(path: String): String {
        // A path passes only if it is a listed section or fully matches mutationPaths; for example
        // "orders" passes, while "orders/5" fails and throws IllegalArgumentException.
        require(path in sections || path.matches(mutationPaths)) { "Unknown customer API path" }
        val url = "https://shop.example/api/customer/$path"
        // The built URL must also pass SitePolicy.allowUrl, or require throws and no URL is
        // returned.
        require(SitePolicy.allowUrl(url))
        return url
    }

    /**
     * Matches exact section names only, so item paths such as favorites/<uuid> get the else label.
     */
    fun label(path: String): String = when (path) {
        "profile" -> "اطلاعات حساب"
        "orders" -> "سفارش‌ها"
        "addresses" -> "آدرس‌ها"
        "wallet" -> "کیف پول"
        "loyalty" -> "امتیازها"
        "favorites" -> "علاقه‌مندی‌ها"
        "article-favorites" -> "مقاله‌های موردعلاقه"
        "support/messages" -> "گفتگو با فروشگاه"
        "notifications" -> "اعلان‌ها"
        else -> "اطلاعات مشتری"
    }
}
