/*
 * Checks URLs scraped from the shop's pages and turns them into values the app may use, returning
 * null instead of throwing when input is malformed or rejected. Banner links may point to other
 * https hosts, official paths must stay on shop.example under a given prefix, and image URLs must
 * pass SitePolicy.allowUrl.
 */
package ir.bradedex.app.data

import java.net.URI

object PublicSitePaths {
    fun bannerDestination(raw: String): String? {
        return runCatching {
        val input = URI(raw.trim())
        // Relative input must be a single-slash path like "/sale"; "//host/x" and "sale" are
        // rejected before resolving.
        if (!input.isAbsolute && (!raw.startsWith("/") || raw.startsWith("//"))) return null
        val target = URI("https://shop.example/").resolve(input)
        // Only plain https hosts with a dotted name; IP literals and .local hosts are rejected.
        target.takeIf {
            it.scheme.equals("https", true) && it.userInfo == null &&
                !it.host.isNullOrBlank() && (it.port == -1 || it.port == 443) &&
                it.host.contains(".") && !it.host.all { character -> character.isDigit() || character == '.' } &&
                !it.host.endsWith(".local", true)
        }?.toASCIIString()
    }.getOrNull()
    }

    fun officialPath(raw: String, prefix: String): String? {
        return try {
        val uri = URI(raw.trim())
        // Absolute URLs pass only as https on shop.example at the default port without user info.
        if (uri.isAbsolute && (!uri.scheme.equals("https", true) || !uri.host.equals("shop.example", true) || uri.userInfo != null || (uri.port != -1 && uri.port != 443))) return null
        if (!uri.isAbsolute && (raw.startsWith("//") || !raw.startsWith("/"))) return null
        uri.rawPath?.takeIf { it.startsWith(prefix) && ".." !in it && "//" !in it }
    } catch (e: Exception) {
        null
    }
    }

    fun imageUrl(raw: String?): String? {
        return try {
        if (raw.isNullOrBlank() || raw.startsWith("data:") || raw.startsWith("//")) return null
        val url = URI("https://shop.example/").resolve(URI(raw.trim())).toString()
        if (SitePolicy.allowUrl(url)) url else null
    } catch (e: Exception) {
        null
    }
    }
}
