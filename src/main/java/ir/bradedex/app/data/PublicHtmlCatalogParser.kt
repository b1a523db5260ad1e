/*
 * Turns a store page's HTML into products, categories and banners by matching CSS selectors with
 * Jsoup, then merges a home-page catalog with a listing-page catalog. Each kind of entry goes into
 * an insertion-ordered map keyed by path or image URL, so page order is kept and duplicates
 * collapse. Where two entries share a key, a later one wins only if it fills in a missing price or
 * image. Only the home catalog supplies banners and contact in the merged result.
 */
package ir.bradedex.app.data

import org.jsoup.Jsoup

object PublicHtmlCatalogParser {
    fun parse(html: String): PublicCatalog {
        // The base URI gives Jsoup a document location, but the attr reads below still return raw
        // attribute values, not absolute URLs.
        val document = Jsoup.parse(html, "https://shop.example")
        val products = linkedMapOf<String, PublicProduct>()
        document.select("article[class*=productCard]").forEach { card ->
            val anchor = card.selectFirst("a[href^=/products/]") ?: return@forEach
            // officialPath returns null for hrefs it rejects, and such cards are dropped entirely.
            val path = PublicSitePaths.officialPath(anchor.attr("href"), "/products/") ?: return@forEach
            val name = anchor.selectFirst("h3")?.text()?.trim().orEmpty()
            if (name.isBlank()) return@forEach
            // A blank price becomes null, which lets combine later prefer an entry that has a
            // price.
            val price = card.selectFirst("[class*=priceBox] strong")?.text()?.trim()?.takeIf { it.isNotBlank() }
            val availability = card.selectFirst("[class*=productBottom] span")?.text()?.trim()
                ?.takeIf { it == "موجود" || it == "ناموجود" }
            // The lazy-load data-src attribute is preferred, and src is the fallback even if it is
            // blank; imageUrl decides what is usable.
            val imageSource = card.selectFirst("img[src]")?.let { imageNode ->
                imageNode.attr("data-src").takeIf { it.isNotBlank() } ?: imageNode.attr("src")
            }
            products.putIfAbsent(path, PublicProduct(name, path, price, availability, PublicSitePaths.imageUrl(imageSource)))
        }

        val categories = linkedMapOf<String, PublicCategory>()
        document.select("a[href^=/category/]").forEach { anchor ->
            val path = PublicSitePaths.officialPath(anchor.attr("href"), "/category/") ?: return@forEach
            // If a strong element exists but is blank there is no fallback to the anchor text, and
            // the check below drops the link.
            val name = anchor.selectFirst("strong")?.text()?.trim()
                ?: anchor.text().trim().take(70)
            if (name.isBlank()) return@forEach
            val imageNode = anchor.selectFirst("img")
            // First usable image that is not the site's generic category placeholder
            val imageSource = listOf(
                imageNode?.attr("data-src")?.takeIf { it.isNotBlank() },
                imageNode?.attr("src")?.takeIf { it.isNotBlank() },
                imageNode?.attr("srcset")?.substringBefore(",")?.substringBefore(" ")?.takeIf { it.isNotBlank() },
                anchor.selectFirst("source[srcset]")?.attr("srcset")?.substringBefore(",")?.substringBefore(" "),
            ).filterNotNull().firstNotNullOfOrNull { source ->
                PublicSitePaths.imageUrl(source)?.takeUnless { OfficialCategoryIcons.isGenericPlaceholder(it) }
            }
            val category = PublicCategory(name, path, imageSource)
            val existing = categories[path]
            // A repeated link to the same category replaces the stored entry only when it adds an
            // image, and the map keeps the first insertion position.
            if (existing == null || existing.imageUrl == null && category.imageUrl != null) {
                categories[path] = category
            }
        }

        val banners = linkedMapOf<String, PublicBanner>()
        for (imageNode in document.select("section[class*=sliderSection] img[src], section[class*=bannerGrid] img[src]")) {
            val imageUrl = PublicSitePaths.imageUrl(imageNode.attr("src")) ?: continue
            // closest also matches the img itself, so the target is null when there is no
            // enclosing link or officialPath rejects it.
            val targetPath = imageNode.closest("a[href]")?.attr("href")
                ?.let { PublicSitePaths.officialPath(it, "/") }
            banners.putIfAbsent(imageUrl, PublicBanner(imageUrl, targetPath))
            // Collection stops after 24 distinct image URLs.
            if (banners.size == 24) break
        }

        return PublicCatalog(products.values.toList(), categories.values.toList(), banners.values.toList())
    }

    fun combine(home: PublicCatalog, listing: PublicCatalog): PublicCatalog {
        val products = linkedMapOf<String, PublicProduct>()
        (listing.products + home.products).forEach { product ->
            val existing = products[product.path]
            if (existing == null || existing.priceLabel == null && product.priceLabel != null) {
                products[product.path] = product
            }
        }

        val categories = linkedMapOf<String, PublicCategory>()
        (home.categories + listing.categories).forEach { category ->
            categories[category.path] = categories[category.path]?.copy(
                imageUrl = categories[category.path]?.imageUrl ?: category.imageUrl,
                id = categories[category.path]?.id ?: category.id,
                parentId = categories[category.path]?.parentId ?: category.parentId,
            ) ?: category
        }

        return PublicCatalog(
            products = products.values.toList(),
            categories = categories.values.toList(),
            banners = home.banners,
            contact = home.contact,
        )
    }
}
