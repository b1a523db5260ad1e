/*
 * Round-trips PublicCatalog through PublicCatalogCache in the Robolectric app's files directory. A
 * catalog with products, categories, banners and contact must read back equal. An empty catalog,
 * or a file left in an older format, must read back as null, so the app never treats either as a
 * cache.
 */
package ir.bradedex.app.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PublicCatalogCacheTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun writtenCatalogReadsBackWhole() {
        val catalog = PublicCatalog(
            products = listOf(PublicProduct("Car", "/products/car", "100", "موجود", "https://shop.example/img/car.png", listOf("c1")), PublicProduct("Ball", "/products/ball", null, null, null)),
            categories = listOf(PublicCategory("Toys", "/category/toys", null, "c1", null)),
            banners = listOf(PublicBanner("https://shop.example/b.png", "https://shop.example/products/car")),
            contact = PublicStoreContact("02112345678", listOf(PublicStoreLocation("Main", "Tehran", hours = "9-21", latitude = 35.7, longitude = 51.4)), listOf(PublicSocialLink("ig", "https://ig.example/s"))),
        )
        // Equality after read means every field survives the stored form, including nulls, nested
        // lists and coordinates.
        PublicCatalogCache.write(context, catalog)
        assertEquals(catalog, PublicCatalogCache.read(context))
    }

    @Test
    fun emptyOrForeignSnapshotsAreNoCache() {
        // Writing an empty catalog must not leave anything that read accepts.
        PublicCatalogCache.write(context, PublicCatalog(emptyList(), emptyList()))
        assertNull(PublicCatalogCache.read(context))
        // Overwrites the cache file directly with a payload marked v 1 whose product lacks most
        // fields; read must still give null rather than a partial catalog.
        File(context.filesDir, "bradedex_public_catalog_v2.json").writeText("""{"v":1,"products":[{"name":"Car","path":"/products/car"}]}""")
        assertNull(PublicCatalogCache.read(context))
    }
}
