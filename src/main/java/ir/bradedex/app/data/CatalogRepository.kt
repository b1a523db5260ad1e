/*
 * Loads the public storefront catalog, or one product, as org.json objects and maps them into the
 * app's data classes. Each public call first resolves the host to tenant and store slugs. It then
 * fetches a path built from those slugs through getObject, which checks the path form, the status
 * and the JSON content type. The blocking work runs on Dispatchers.IO, and missing JSON fields
 * become defaults or null rather than errors.
 */
package ir.bradedex.app.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class CatalogRepository {
    /**
     * Redirects are not followed, so a 3xx reply counts as unsuccessful and getObject turns it
     * into an IOException. The whole call is limited to 25 seconds.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()

    private data class Scope(val tenant: String, val store: String)

    private fun getObject(relative: String): JSONObject {
        require(relative.startsWith("/") && !relative.startsWith("//")) { "Invalid request path" }
        val url = "https://shop.example" + relative
        require(SitePolicy.allowUrl(url)) { "Untrusted host" }
        // Always fetched from the network, never from an HTTP cache.
        val request = Request.Builder()
            .url(url)
            .get()
            .cacheControl(CacheControl.FORCE_NETWORK)
            .header("Accept", "application/json")
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Sample Store API HTTP ${response.code}")
            val contentType = response.header("Content-Type").orEmpty()
            if (!contentType.contains("json", true)) {
                throw IOException("The public Sample Store endpoint did not return JSON.")
            }
            return JSONObject(response.body?.string() ?: throw IOException("Empty Sample Store response"))
        }
    }

    /** Resolves the app host to the public store scope. */
    private fun resolveStore(): Scope {
        val resolved = getObject("/api/storefront/resolve-host?host=shop.example")
        val tenant = resolved.optString("tenantSlug")
        val store = resolved.optString("storeSlug")
        // optString reads a missing field as empty text, so either absent slug fails here.
        if (tenant.isBlank() || store.isBlank()) {
            throw IOException("Sample Store host mapping is not publicly available.")
        }
        return Scope(tenant, store)
    }

    /**
     * Makes two requests in order: host resolution, then the card view, whose store, categories
     * and products are mapped into a Catalog.
     */
    suspend fun catalog(): Catalog = withContext(Dispatchers.IO) {
        val scope = resolveStore()
        val tenant = SitePolicy.pathSegment(scope.tenant)
        val store = SitePolicy.pathSegment(scope.store)
        val root = getObject("/api/storefront/$tenant/$store/catalog-view/cards")
        val info = root.optJSONObject("store") ?: throw IOException("Missing live store information")
        // The literal text "null" is treated like a blank value, so only a real domain is checked.
        val domain = info.optString("customDomain").takeIf { it.isNotBlank() && it != "null" }
        // The comparison ignores case, surrounding spaces and trailing slashes: " Shop.Example/ "
        // passes, while "other.example" throws.
        if (domain != null && domain.trim().lowercase().trimEnd('/') != "shop.example") {
            throw IOException("Live store domain does not match shop.example")
        }
        val storeInfo = StoreInfo(
            id = info.optString("id"),
            name = info.optString("name", "فروشگاه نمونه"),
            currencyCode = info.optString("currencyCode", "IRT"),
            customDomain = domain,
        )
        // Missing arrays yield empty lists rather than failing the load.
        val categories = root.optJSONArray("categories").orEmptyObjects().map { it.asCategory() }
        val products = root.optJSONArray("products").orEmptyObjects().map { it.asProduct() }
        Catalog(storeInfo, categories, products)
    }

    /**
     * Resolves the store again on every call, then fetches one product, passing the slug through
     * SitePolicy.pathSegment.
     */
    suspend fun product(slug: String): Product = withContext(Dispatchers.IO) {
        val scope = resolveStore()
        val tenant = SitePolicy.pathSegment(scope.tenant)
        val store = SitePolicy.pathSegment(scope.store)
        getObject("/api/storefront/$tenant/$store/products/${SitePolicy.pathSegment(slug)}").asProduct()
    }
}

internal fun JSONArray?.orEmptyObjects(): List<JSONObject> {
    if (this == null) return emptyList()
    // Non-object entries are dropped, so [{...}, 5, null] gives a one-element list.
    return (0 until length()).mapNotNull { index -> optJSONObject(index) }
}

internal fun JSONObject.asCategory(): Category = Category(
    id = optString("id"),
    name = optString("name"),
    slug = optString("slug"),
    parentId = optString("parentCategoryId").takeIf { it.isNotBlank() && it != "null" },
    imageUrl = optString("imageUrl").takeIf { it.isNotBlank() && it != "null" },
)

private fun JSONObject.asVariant(): Variant = Variant(
    id = optString("id"),
    title = optString("title"),
    price = optDouble("price", 0.0),
    compareAtPrice = if (isNull("compareAtPrice")) null else optDouble("compareAtPrice", 0.0),
    stockQuantity = optInt("stockQuantity", 0),
    inStock = optBoolean("inStock", false),
    trackInventory = optBoolean("trackInventory", true),
)

internal fun JSONObject.asProduct(): Product = Product(
    id = optString("id"),
    name = optString("name"),
    slug = optString("slug"),
    categoryId = optString("categoryId"),
    brand = optString("brand").takeIf { it.isNotBlank() && it != "null" },
    description = optString("description").takeIf { it.isNotBlank() && it != "null" },
    variants = optJSONArray("variants").orEmptyObjects().map { it.asVariant() },
)
