/*
 * Pulls product and category lists out of JSON arrays embedded in a page's decoded text. The page
 * is decoded with PublicFlightText, every "products" or "categories" key is located by regex, and
 * balancedArray cuts out the array that follows. org.json then parses that array. Each source is
 * scanned twice, first as-is and then with escaped quotes unescaped, so arrays stored inside
 * string literals are also found. Entries are validated field by field and keyed by path, and the
 * first entry for a path wins.
 */
package ir.bradedex.app.data

import org.json.JSONArray

object PublicNextCatalog {
    private val PRODUCTS_ANCHOR = Regex("\"products\"\\s*:\\s*\\[")
    /**
     * Accepts only the 8-4-4-4-12 hex UUID form; ids that fail it are dropped, or cost a product
     * its image.
     */
    private val UUID_PATTERN = Regex("^[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$")

    fun fromPublicHtml(html: String): List<PublicProduct> = products(PublicFlightText.decode(html))

    internal fun products(decoded: String): List<PublicProduct> {
        if (decoded.isEmpty()) return emptyList()
        // The unescaped copy makes arrays nested inside escaped JSON strings parseable; the raw
        // copy is scanned first, so its entries take precedence.
        val variants = listOf(decoded, decoded.replace("\\\"", "\""))
        val result = linkedMapOf<String, PublicProduct>()
        variants.forEach { source ->
            PRODUCTS_ANCHOR.findAll(source).forEach { match ->
                val rawArray = balancedArray(source, source.indexOf('[', match.range.first)) ?: return@forEach
                // runCatching turns a malformed slice into null, and that match is then skipped.
                val array = runCatching { JSONArray(rawArray) }.getOrNull()
                // An oversized array is ignored as a whole, not truncated.
                if (array == null || array.length() > 40000) return@forEach
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val slug = item.optString("slug").trim()
                    // Rejecting slashes keeps a slug to a single path segment under /products/.
                    if (slug.isBlank() || slug.length > 250 || '/' in slug) continue
                    val path = PublicSitePaths.officialPath("/products/$slug", "/products/") ?: continue
                    val name = item.optString("name").trim()
                    if (name.isBlank() || name.length > 800) continue
                    // optString yields an empty string when id is missing, which fails the UUID
                    // check and leaves image null.
                    val productId = item.optString("id")
                    val variants = item.optJSONArray("variants")
                    // With no variants array, availability stays null; otherwise any variant with
                    // inStock true gives the in-stock label. For example,
                    // [{inStock:false},{inStock:true}] is in stock, and an empty array gives the
                    // out-of-stock label.
                    val availability = variants?.let { values ->
                        (0 until values.length()).any { variantIndex ->
                            values.optJSONObject(variantIndex)?.optBoolean("inStock") == true
                        }
                    }?.let { inStock -> if (inStock) "موجود" else "ناموجود" }
                    val image = productId.takeIf { UUID_PATTERN.matches(it) }?.let { SitePolicy.productImageUrl(it) }
                    // The linked set drops repeats and keeps categoryId ahead of the categoryIds
                    // entries.
                    val categoryIds = linkedSetOf<String>()
                    item.optString("categoryId").takeIf { value -> UUID_PATTERN.matches(value) }?.let(categoryIds::add)
                    item.optJSONArray("categoryIds")?.let { values ->
                        for (valueIndex in 0 until values.length()) {
                            values.optString(valueIndex).takeIf { value -> UUID_PATTERN.matches(value) }?.let(categoryIds::add)
                        }
                    }
                    // Price is always null here, so in combine a priced product with the same path
                    // can replace this entry.
                    result.putIfAbsent(path, PublicProduct(name, path, null, availability, image, categoryIds.toList()))
                }
            }
        }
        return result.values.toList()
    }

    fun categoriesFromPublicHtml(html: String): List<PublicCategory> = categories(PublicFlightText.decode(html))

    internal fun categories(decoded: String): List<PublicCategory> {
        // Unlike products, whitespace-only input also returns an empty list.
        if (decoded.isBlank()) return emptyList()
        val key = Regex("\"categories\"\\s*:\\s*\\[")
        val variants = listOf(decoded, decoded.replace("\\\"", "\""))
        val result = linkedMapOf<String, PublicCategory>()
        variants.forEach { source ->
            key.findAll(source).forEach { match ->
                val rawArray = balancedArray(source, source.indexOf('[', match.range.first)) ?: return@forEach
                val array = runCatching { JSONArray(rawArray) }.getOrNull()
                if (array == null || array.length() > 10000) return@forEach
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    // Categories without a valid UUID id are skipped, whereas products may lack
                    // one.
                    val id = item.optString("id").takeIf { value -> UUID_PATTERN.matches(value) } ?: continue
                    val slug = item.optString("slug").trim()
                    if (slug.isBlank() || slug.length > 250 || '/' in slug) continue
                    val path = PublicSitePaths.officialPath("/category/$slug", "/category/") ?: continue
                    val name = item.optString("name").trim()
                    if (name.isBlank()) continue
                    val image = PublicSitePaths.imageUrl(item.optString("imageUrl"))
                    val parent = item.optString("parentCategoryId").takeIf { value -> UUID_PATTERN.matches(value) }
                    result.putIfAbsent(path, PublicCategory(name, path, image, id, parent))
                }
            }
        }
        return result.values.toList()
    }

    // Cuts out the JSON array starting at start, tracking nesting and skipping brackets inside strings
    private fun balancedArray(raw: String, start: Int): String? {
        // indexOf returns -1 when no bracket follows, which lands here.
        if (start < 0 || raw.getOrNull(start) != '[') return null
        var depth = 0
        var quoted = false
        var escape = false
        // The scan is limited to 20,000,000 characters past start; an array that does not close
        // within that window yields null.
        val end = minOf(20000000 + start, raw.length)
        for (i in start until end) {
            val ch = raw[i]
            // Inside a string, a backslash consumes the next character, so an escaped quote does
            // not end the string, and brackets in strings never change depth.
            if (quoted) {
                if (escape) {
                    escape = false
                } else if (ch == '\\') {
                    escape = true
                } else if (ch == '"') {
                    quoted = false
                }
            } else {
                when (ch) {
                    '"' -> quoted = true
                    '[' -> depth++
                    ']' -> {
                        // For [1,[2],"]"] depth goes 1, 2, 1, the quoted bracket is ignored, and
                        // depth reaches 0 at the last character, so the whole text is returned.
                        depth--
                        if (depth == 0) return raw.substring(start, i + 1)
                    }
                }
            }
        }
        return null
    }
}
