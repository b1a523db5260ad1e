/*
 * Downloads the shop's public HTML pages with OkHttp and builds a PublicCatalog from them. listing
 * fetches a category page on its own, or fetches the home page, hands it to onHome, then fetches
 * /products and combines the two. fetch parses each page with PublicHtmlCatalogParser and, on "/"
 * and "/products" only, merges in home presentation data or the embedded flight catalog, keyed by
 * path.
 */
package ir.bradedex.app.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class PublicSiteRepository {
    /**
     * Redirects are not followed, so a 3xx reply fails the isSuccessful check in fetch instead of
     * leaving the checked URL.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .build()

    private fun fetch(path: String): PublicCatalog {
        val url = "$BASE_URL$path"
        // Throws IllegalArgumentException when SitePolicy rejects the composed URL.
        require(SitePolicy.allowUrl(url))
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "text/html")
            .header("Accept-Language", "fa-IR,fa;q=0.9,en;q=0.7")
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
            )
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val type = response.header("Content-Type").orEmpty().lowercase()
            if (!type.contains("text/html")) throw IOException("Invalid website document")
            val body = response.body ?: throw IOException("Empty website response")
            // contentLength is -1 when the size is unknown, so only bodies that declare more than
            // the limit are rejected here.
            if (body.contentLength() > 32_000_000) throw IOException("Response too large")
            val html = body.string()
            val published = PublicHtmlCatalogParser.parse(html)
            val presentation = if (path == "/") PublicHomePresentation.parse(html) else PublicHomePresentation.Result(emptyList(), PublicStoreContact())
            val decoded = if (path == "/products") PublicFlightText.decode(html) else ""
            val flightProducts = if (path == "/products") PublicNextCatalog.products(decoded) else emptyList()
            val flightCategories = if (path == "/products") PublicNextCatalog.categories(decoded) else emptyList()
            val merged = LinkedHashMap<String, PublicProduct>()
            // Flight products seed the map; HTML cards then replace them in place but keep the
            // flight categoryIds, and HTML-only products are appended after.
            flightProducts.forEach { merged[it.path] = it }
            published.products.forEach { p -> merged[p.path] = merged[p.path]?.let { p.copy(categoryIds = it.categoryIds) } ?: p }
            val actualCategories = LinkedHashMap<String, PublicCategory>()
            flightCategories.forEach { actualCategories[it.path] = it }
            // For a path in both sources the HTML category wins, except id and parentId come from
            // flight data and a missing HTML image falls back to the flight one.
            published.categories.forEach { c ->
                actualCategories[c.path] = actualCategories[c.path]?.let { c.copy(id = it.id, parentId = it.parentId, imageUrl = c.imageUrl ?: it.imageUrl) } ?: c
            }
            return published.copy(
                products = merged.values.toList(),
                categories = actualCategories.values.toList(),
                banners = presentation.banners.ifEmpty { published.banners },
                contact = presentation.contact
            )
        }
    }

    suspend fun listing(path: String = "/", onHome: suspend (PublicCatalog) -> Unit = {}): PublicCatalog = withContext(Dispatchers.IO) {
        // Any path other than "/", "/products" or an official /category/ path throws
        // IllegalArgumentException.
        require(path == "/" || path == "/products" || PublicSitePaths.officialPath(path, "/category/") != null)
        if (path.startsWith("/category/")) return@withContext fetch(path)
        val home = fetch("/")
        // onHome runs before the second request, letting callers show home data while /products
        // loads.
        onHome(home)
        val allPage = fetch("/products")
        val result = PublicHtmlCatalogParser.combine(home, allPage)
        // The empty check applies only to the combined result, so one page without cards is
        // enough.
        if (result.products.isEmpty()) throw IOException("No public product cards found")
        result
    }

    private companion object { const val BASE_URL = "https://shop.example" }
}
