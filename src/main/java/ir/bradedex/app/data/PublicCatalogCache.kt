/*
 * Persists a storefront catalog snapshot as version-tagged JSON in app-private storage and
 * rebuilds it later. write turns products, categories, banners and contact data into one JSON
 * object marked v=2 and commits it through AtomicFile, so a failed write leaves the earlier file
 * in place. read reverses this: it caps each list, drops entries whose path or URL checks fail,
 * and returns null for a missing, oversized, wrong-version or product-less file. Null fields are
 * written as empty strings and read back through ifBlank, so both methods must keep the same key
 * names.
 */
package ir.bradedex.app.data

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** Atomic, bounded cache for the offline public-storefront snapshot. */
object PublicCatalogCache {
    private const val FILE = "bradedex_public_catalog_v2.json"
    /**
     * Byte ceiling checked before reading and again before writing, so write never produces a file
     * that read would refuse.
     */
    private const val LIMIT = 20_000_000

    /**
     * Any exception inside, such as malformed JSON or an IO failure, becomes a null result instead
     * of propagating.
     */
    fun read(context: Context): PublicCatalog? = runCatching {
        val file = File(context.filesDir, FILE)
        if (!file.isFile || file.length() <= 0L || file.length() > LIMIT) return@runCatching null
        // The whole file is loaded into memory, which the size check above keeps bounded.
        val root = JSONObject(String(AtomicFile(file).openRead().use { it.readBytes() }, Charsets.UTF_8))
        // optInt gives 0 when the key is absent, so an untagged file is also rejected.
        if (root.optInt("v") != 2) return@runCatching null
        val products = ArrayList<PublicProduct>()
        root.optJSONArray("products")?.let { a ->
            for (i in 0 until minOf(a.length(), 30_000)) a.optJSONObject(i)?.let { p ->
                val path = PublicSitePaths.officialPath(p.optString("path"), "/products/") ?: return@let
                val name = p.optString("name"); if (name.isNotBlank()) products += PublicProduct(name, path, p.optString("price").ifBlank { null },
                    p.optString("availability").ifBlank { null }, PublicSitePaths.imageUrl(p.optString("image")), strings(p.optJSONArray("categoryIds")))
            }
        }
        // A snapshot with no usable product counts as no cache, which matches write refusing empty
        // catalogs.
        if (products.isEmpty()) return@runCatching null
        val categories = ArrayList<PublicCategory>()
        root.optJSONArray("categories")?.let { a -> for (i in 0 until minOf(a.length(), 10_000)) a.optJSONObject(i)?.let { c ->
            val path = PublicSitePaths.officialPath(c.optString("path"), "/category/") ?: return@let
            categories += PublicCategory(c.optString("name"), path, PublicSitePaths.imageUrl(c.optString("image")),
                c.optString("id").ifBlank { null }, c.optString("parent").ifBlank { null })
        } }
        val banners = ArrayList<PublicBanner>()
        root.optJSONArray("banners")?.let { a -> for (i in 0 until minOf(a.length(), 60)) a.optJSONObject(i)?.let { b ->
            val image = PublicSitePaths.imageUrl(b.optString("image")) ?: return@let
            banners += PublicBanner(image, b.optString("link").ifBlank { null }?.let { PublicSitePaths.bannerDestination(it) })
        } }
        val contactJson = root.optJSONObject("contact") ?: JSONObject()
        val locations = contactJson.optJSONArray("locations")?.let { a ->
            (0 until minOf(a.length(), 100)).mapNotNull { i -> a.optJSONObject(i)?.let { l ->
                PublicStoreLocation(l.optString("name"), l.optString("address"), l.optString("city").ifBlank { null },
                    l.optString("province").ifBlank { null }, l.optString("phone").ifBlank { null },
                    l.optString("hours").ifBlank { null }, l.optDouble("latitude", Double.NaN).takeIf { d -> d.isFinite() },
                    l.optDouble("longitude", Double.NaN).takeIf { d -> d.isFinite() })
            } }
        }.orEmpty()
        val socials = contactJson.optJSONArray("socials")?.let { a ->
            (0 until minOf(a.length(), 30)).mapNotNull { i -> a.optJSONObject(i)?.let { l -> l.optString("url").takeIf { u -> u.startsWith("https://", true) }?.let { PublicSocialLink(l.optString("label"), it) } } }
        }.orEmpty()
        PublicCatalog(products, categories, banners, PublicStoreContact(contactJson.optString("phone").ifBlank { null }, locations, socials))
    }.getOrNull()

    fun write(context: Context, catalog: PublicCatalog) {
        // An empty catalog is ignored, so the previous snapshot survives.
        if (catalog.products.isEmpty()) return
        val root = JSONObject().put("v", 2)
        root.put("products", JSONArray().apply { catalog.products.forEach { p -> put(JSONObject().put("name", p.name).put("path", p.path).put("price", p.priceLabel ?: "")
            .put("availability", p.availability ?: "").put("image", p.imageUrl ?: "").put("categoryIds", JSONArray(p.categoryIds))) } })
        root.put("categories", JSONArray().apply { catalog.categories.forEach { c -> put(JSONObject().put("name", c.name).put("path", c.path).put("image", c.imageUrl ?: "").put("id", c.id ?: "").put("parent", c.parentId ?: "")) } })
        root.put("banners", JSONArray().apply { catalog.banners.forEach { b -> put(JSONObject().put("image", b.imageUrl).put("link", b.destinationPath ?: "")) } })
        root.put("contact", JSONObject().apply {
            put("phone", catalog.contact.supportPhone ?: "")
            put("locations", JSONArray().apply { catalog.contact.locations.forEach { l -> put(JSONObject().put("name", l.name).put("address", l.address).put("city", l.city ?: "")
                .put("province", l.province ?: "").put("phone", l.phone ?: "").put("hours", l.hours ?: "").put("latitude", l.latitude ?: JSONObject.NULL).put("longitude", l.longitude ?: JSONObject.NULL)) } })
            put("socials", JSONArray().apply { catalog.contact.socialLinks.forEach { s -> put(JSONObject().put("label", s.label).put("url", s.url)) } })
        })
        val data = root.toString().toByteArray(Charsets.UTF_8)
        // An oversized payload is dropped silently and leaves the existing file untouched.
        if (data.size > LIMIT) return
        val file = AtomicFile(File(context.filesDir, FILE))
        var stream: FileOutputStream? = null
        try {
            // finishWrite commits the new contents; on any exception failWrite discards the
            // partial write, and the error is swallowed.
            stream = file.startWrite(); stream.write(data); file.finishWrite(stream)
        } catch (e: Exception) {
            stream?.let(file::failWrite)
        }
    }

    /**
     * Keeps at most 100 entries and drops blank ones.
     */
    private fun strings(array: JSONArray?): List<String> = array?.let { a ->
        (0 until minOf(a.length(), 100)).mapNotNull { i -> a.optString(i).takeIf { it.isNotBlank() } }
    }.orEmpty()
}
