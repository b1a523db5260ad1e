package ir.bradedex.app.data

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object SitePolicy {
    const val origin = "https://shop.example"
    private const val host = "shop.example"

    // Accepts only plain https URLs on the store host, on the default port, without credentials or fragment.
    fun allowUrl(raw: String): Boolean {
        return try {
            val uri = URI(raw)
            // The nullable-safe equals returns false for a URI with no scheme or host instead of
            // throwing.
            uri.scheme.equals("https", ignoreCase = true) &&
                uri.host.equals(host, ignoreCase = true) &&
                uri.userInfo == null &&
                (uri.port == -1 || uri.port == 443) &&
                uri.fragment == null
        } catch (e: Exception) {
            false
        }
    }

    fun pathSegment(segment: String): String {
        // URLEncoder form-encodes spaces as "+" and a literal "+" as %2B, so "a b+c" becomes
        // "a%20b%2Bc".
        return URLEncoder.encode(segment, StandardCharsets.UTF_8.name()).replace("+", "%20")
    }

    // Only ids shaped like a UUID get an image URL.
    fun productImageUrl(productId: String): String? {
        // Matching ids pass through pathSegment unchanged.
        if (!productId.matches(Regex("^[0-9a-fA-F-]{36}$"))) return null
        return "$origin/api/product-images/${pathSegment(productId)}"
    }

    fun productPageUrl(slug: String): String {
        return "$origin/products/${pathSegment(slug)}"
    }
}
