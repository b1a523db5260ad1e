/*
 * Builds home-screen banners and store contact details from the text that PublicFlightText.decode
 * extracts. It searches that text, and a copy with escaped quotes unescaped, for JSON arrays under
 * "sections", "locations" and "socialLinks", and for a "supportPhone" string. The arrays function
 * finds each key with a regex, and balanced cuts out the matching bracketed text for JSONArray to
 * parse. Results are collected in insertion-ordered maps keyed by URL or id, so the first
 * occurrence across both sources wins.
 */
package ir.bradedex.app.data

import org.json.JSONArray
import org.json.JSONObject

object PublicHomePresentation {
    data class Result(
        val banners: List<PublicBanner>,
        val contact: PublicStoreContact
    )

    fun parse(html: String): Result {
        val text = PublicFlightText.decode(html)
        /**
         * An empty decode, from oversized input or a page with no pushes, returns an empty result
         * without scanning.
         */
        if (text.isEmpty()) return Result(emptyList(), PublicStoreContact())
        /**
         * putIfAbsent on these linked maps keeps the first-seen entry and its order, so duplicates
         * found again in the unescaped source are dropped.
         */
        val banners = linkedMapOf<String, PublicBanner>()
        val locations = linkedMapOf<String, PublicStoreLocation>()
        val social = linkedMapOf<String, PublicSocialLink>()
        var phone: String? = null
        // The second source unescapes quotes so JSON nested inside string values is found too.
        listOf(text, text.replace("\\\"", "\"")).forEach { source ->
            arrays(source, "sections").forEach { sections ->
                for (sectionIndex in 0 until sections.length()) {
                    val section = sections.optJSONObject(sectionIndex) ?: continue
                    // A section without an "enabled" field counts as enabled; only slider and
                    // bannerGrid sections supply banners.
                    if (!section.optBoolean("enabled", true)) continue
                    if (section.optString("type") !in listOf("slider", "bannerGrid")) continue
                    val config = section.optJSONObject("config") ?: continue
                    val images = config.optJSONArray("images") ?: continue
                    for (imageIndex in 0 until images.length()) {
                        val image = images.optJSONObject(imageIndex) ?: continue
                        // Images whose url PublicSitePaths.imageUrl turns into null are skipped.
                        val url = PublicSitePaths.imageUrl(image.optString("url")) ?: continue
                        val href = image.optString("href").takeIf(String::isNotBlank)?.let(PublicSitePaths::bannerDestination)
                        banners.putIfAbsent(url, PublicBanner(url, href))
                    }
                }
            }
            arrays(source, "locations").forEach { values ->
                for (index in 0 until values.length()) {
                    val stored = values.optJSONObject(index) ?: continue
                    val address = stored.optString("addressLine").trim()
                    val name = stored.optString("name").trim()
                    if (address.isEmpty() && name.isEmpty()) continue
                    // Coordinates that are missing, non-finite or outside the valid degree range
                    // become null.
                    val latitude = stored.optDouble("latitude", Double.NaN)
                        .takeIf { it.isFinite() && it in -90.0..90.0 }
                    val longitude = stored.optDouble("longitude", Double.NaN)
                        .takeIf { it.isFinite() && it in -180.0..180.0 }
                    val location = PublicStoreLocation(
                        name = name,
                        address = address,
                        city = stored.optString("city").takeIf { it.isNotBlank() && it != "null" },
                        province = stored.optString("province").takeIf { it.isNotBlank() && it != "null" },
                        phone = stored.optString("phone").takeIf { it.isNotBlank() && it != "null" },
                        hours = stored.optString("workingHours").takeIf { it.isNotBlank() && it != "null" },
                        latitude = latitude.takeIf { it != 0.0 || longitude != 0.0 },
                        longitude = longitude.takeIf { latitude != 0.0 || it != 0.0 }
                    )
                    // Entries without an id are keyed by name plus address, so identical unnamed
                    // entries collapse into one.
                    val id = stored.optString("id").ifBlank { name + address }
                    locations.putIfAbsent(id, location)
                }
            }
            arrays(source, "socialLinks").forEach { values ->
                for (index in 0 until values.length()) {
                    val link = values.optJSONObject(index) ?: continue
                    if (!link.optBoolean("enabled", true)) continue
                    val url = link.optString("url").trim()
                    // Only links starting with https are kept.
                    if (!url.startsWith("https://", ignoreCase = true)) continue
                    val label = link.optString("label").ifBlank { link.optString("platform").trim() }
                    social.putIfAbsent(url, PublicSocialLink(label, url))
                }
            }
            // The first source that yields a valid phone wins, and later sources are not checked.
            if (phone == null) {
                phone = Regex(""""supportPhone"\s*:\s*("(?:\\.|[^"\\])*")""")
                    .find(source)
                    ?.let { match ->
                        runCatching {
                            // The captured quoted literal is embedded in an object so that JSON
                            // parsing decodes its escapes.
                            JSONObject("""{"phone":${match.groupValues[1]}}""")
                                .optString("phone")
                                .trim()
                        }.getOrNull()
                    }
                    ?.takeIf { candidate ->
                        candidate.length in 7..25 && Regex("""[0-9۰-۹٠-٩+()\-\s]+""").matches(candidate)
                    }
            }
        }
        return Result(
            banners = banners.values.toList(),
            contact = PublicStoreContact(
                supportPhone = phone,
                locations = locations.values.toList(),
                socialLinks = social.values.toList()
            )
        )
    }

    private fun arrays(source: String, key: String): List<JSONArray> {
        val parsed = mutableListOf<JSONArray>()
        val pattern = Regex(""""${Regex.escape(key)}"\s*:\s*\[""")
        pattern.findAll(source).forEach { match ->
            val raw = balanced(source, source.indexOf('[', match.range.first)) ?: return@forEach
            runCatching { JSONArray(raw) }.getOrNull()?.let {
                // Arrays longer than 10,000 items are discarded, and collection stops after eight
                // arrays for a key.
                if (it.length() <= 10_000) parsed += it
            }
            if (parsed.size >= 8) return parsed
        }
        return parsed
    }

    // Returns the bracket-balanced array text starting at [start], ignoring brackets inside strings.
    private fun balanced(source: String, start: Int): String? {
        if (start < 0) return null
        var depth = 0
        var string = false
        var escape = false
        // The scan covers at most 15,000,000 characters, and null is returned if the brackets do
        // not balance within that span.
        val limit = minOf(source.length, start + 15_000_000)
        for (index in start until limit) {
            val next = source[index]
            if (string) {
                when {
                    // The escape flag consumes the character after a backslash, so an escaped
                    // quote inside a string does not end it.
                    escape -> escape = false
                    next == '\\' -> escape = true
                    next == '"' -> string = false
                }
                continue
            }
            when (next) {
                '"' -> string = true
                '[' -> depth++
                ']' -> {
                    depth--
                    if (depth == 0) return source.substring(start, index + 1)
                }
            }
        }
        return null
    }
}
