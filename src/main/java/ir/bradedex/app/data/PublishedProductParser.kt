/*
 * Turns a product page's HTML into checked variant data: extract collects the string payloads of
 * the page's scripts, scan searches the joined text for product objects, and balancedObject cuts
 * out each candidate by counting braces. No state is kept between calls, and each failed check
 * returns null.
 */
package ir.bradedex.app.data

import java.net.URLDecoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * Extracts only the `product` object from Next.js application-router flight chunks.
 *
 * The escaped `self.__next_f.push` strings are decoded and joined. Then the
 * `"product":{` anchor is found with a regex, only that object is brace-balanced,
 * a bounded JSON document is parsed, and the slug and variant shape are validated
 * against the canonical URL path.
 */
object PublishedProductParser {
    /**
     * Group 1 captures the second array element, a double-quoted string with its escapes intact;
     * pushes whose first element is not 1 do not match.
     */
    private val flight = Regex("""self\.__next_f\.push\(\[1,\s*("(?:\\.|[^"\\])*")\s*]\)""")
    private val objectAnchor = Regex("""\"product\"\s*:\s*\{""")
    private val uuid = Regex("""^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$""")

    fun extract(html: String, expectedPath: String): PublishedProductVariants? {
        val safePath = PublicSitePaths.officialPath(expectedPath, "/products/")
        // Unless officialPath returns the path unchanged, the page is rejected.
        if (safePath != expectedPath) return null
        val expectedSlug = URLDecoder.decode(expectedPath.substringAfter("/products/"), "UTF-8")
            .lowercase(Locale.ROOT).trim()
        // For example, /products/Blue%20Mug gives the slug blue mug.
        if (expectedSlug.isBlank() || html.length > 16_000_000) return null
        val chunks = StringBuilder()
        Jsoup.parse(html).select("script").forEach { script ->
            val data = script.data().ifBlank { script.html() }
            if (!data.contains("self.__next_f.push")) return@forEach
            // Wrapping the captured literal in a JSON array lets the JSON parser undo its escapes;
            // literals that fail to parse are dropped.
            flight.findAll(data).forEach { match ->
                runCatching { JSONArray("[1,${match.groupValues[1]}]").getString(1) }
                    .getOrNull()?.let(chunks::append)
            }
        }
        val decoded = chunks.toString()
        if (decoded.isBlank()) return null
        // If nothing matches, the text is scanned again with each backslash-quote turned into a
        // plain quote, for product objects that sit inside an escaped string.
        return scan(decoded, expectedSlug, safePath)
            ?: scan(decoded.replace("\\\"", "\""), expectedSlug, safePath)
    }

    private fun scan(data: String, slug: String, path: String): PublishedProductVariants? {
        objectAnchor.findAll(data).forEach { open ->
            val start = data.indexOf('{', open.range.first)
            val raw = balancedObject(data, start) ?: return@forEach
            val product = runCatching { JSONObject(raw) }.getOrNull() ?: return@forEach
            // Only the payload slug is lowercased here, because expectedSlug is already lowercase.
            if (!product.optString("slug").lowercase(Locale.ROOT).equals(slug)) return@forEach
            val kind = product.optString("kind", "Physical")
            if (kind !in setOf("Physical", "Digital", "Service")) return@forEach
            val array = product.optJSONArray("variants") ?: return@forEach
            val variants = ArrayList<PublishedVariant>()
            // At most 100 entries are read, so a longer array always fails the size check below.
            for (i in 0 until minOf(array.length(), 100)) {
                val item = array.optJSONObject(i) ?: continue
                val id = item.optString("id")
                val price = item.optDouble("price", Double.NaN)
                // A missing price becomes NaN and is skipped.
                if (!uuid.matches(id) || price.isInfinite() || price.isNaN() || price < 0.0) continue
                variants += PublishedVariant(id, item.optString("title").ifBlank { "گزینه اصلی" }, price, item.optBoolean("inStock"))
            }
            // One skipped entry rejects the whole object, and the next anchor is tried.
            if (variants.isEmpty() || variants.size != array.length()) return@forEach
            return PublishedProductVariants(path, kind, variants)
        }
        return null
    }

    private fun balancedObject(data: String, start: Int): String? {
        if (start < 0 || data.getOrNull(start) != '{') return null
        var depth = 0
        var inString = false
        var escaped = false
        // An object still open after 150,000 characters yields null.
        for (i in start until minOf(data.length, start + 150_000)) {
            val c = data[i]
            // Braces inside string literals, even after an escaped quote, leave depth unchanged.
            if (inString) {
                if (escaped) escaped = false
                else if (c == '\\') escaped = true
                else if (c == '"') inString = false
                continue
            }
            when (c) {
                '"' -> inString = true
                '{' -> depth++
                '}' -> {
                    // For {"a":{}}, depth reaches zero only at the last brace, which closes the
                    // object opened at start.
                    depth--
                    if (depth == 0) return data.substring(start, i + 1)
                }
            }
        }
        return null
    }
}
