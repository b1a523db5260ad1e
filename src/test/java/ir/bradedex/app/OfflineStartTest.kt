/*
 * Checks the app's start when no server is answering. It first writes one product to the catalog
 * cache and launches: that product shows and no retry button appears. It then deletes the cache
 * file and launches again, which brings up the error card with its retry button. Only then is
 * ShopStub started, and tapping retry loads the full thirty products.
 */
package ir.bradedex.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import ir.bradedex.app.data.PublicCatalog
import ir.bradedex.app.data.PublicCatalogCache
import ir.bradedex.app.data.PublicProduct
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ShopStub

/** Starts while the site does not answer: this class's JVM starts the stand-in only for the retry. */
@RunWith(RobolectricTestRunner::class)
class OfflineStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun offlineCacheShowsElseTheErrorCardRetries() {
        PublicCatalogCache.write(context, PublicCatalog(listOf(PublicProduct("قطار کوکی قدیمی", "/products/old-train", "۱۰ تومان", "موجود", null)), emptyList()))
        app.launch()
        app.waitFor("1 محصول از سایت رسمی")
        app.assertSees("قطار کوکی قدیمی")
        assertFalse(app.sees("تلاش دوباره"))
        app.scenario.close()
        // The second launch must find no cached catalog, so the error card appears instead of the
        // cached product.
        File(context.filesDir, "bradedex_public_catalog_v2.json").delete()
        app.launch()
        app.waitFor("تلاش دوباره")
        // The server starts only after the error card is seen, so the retry is what loads the
        // catalog.
        ShopStub.start()
        app.tap("تلاش دوباره")
        app.waitFor("30 محصول از سایت رسمی")
    }
}
