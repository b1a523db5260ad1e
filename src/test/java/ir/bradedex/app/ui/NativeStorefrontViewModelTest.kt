/*
 * Drives NativeStorefrontViewModel under Robolectric against the served shop data. It covers cart
 * limits, the cart and favorites kept across restarts, category loading and the dropping of a
 * stale result, and a cached catalog shown before fresh data. idleUntil waits for background work.
 * The @Before hook wipes the stored cart so each test starts empty.
 */
package ir.bradedex.app.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ir.bradedex.app.idleUntil
import ir.bradedex.app.data.PublicCatalog
import ir.bradedex.app.data.PublicCatalogCache
import ir.bradedex.app.data.PublicCategory
import ir.bradedex.app.data.PublicProduct
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ShopStub

@RunWith(RobolectricTestRunner::class)
class NativeStorefrontViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val car = PublicProduct("ماشین مسابقه", "/products/race-car", "۲۹۰٬۰۰۰ تومان", "موجود", null)

    /**
     * commit rather than apply puts the wipe on disk before a view model reads it, and let turns
     * the Boolean into Unit because JUnit needs a void method.
     */
    @Before
    fun forget() = app.getSharedPreferences("bradedex_android_cart_v1", 0).edit().clear().commit().let { }

    /**
     * Loaded means no load is running and the catalog holds the 30 products the served data is
     * expected to give.
     */
    private fun loaded() = NativeStorefrontViewModel(app).also { vm -> idleUntil { !vm.loading && vm.catalog?.products?.size == 30 } }

    @Test
    fun cartQuantityStaysWithin1To20AndZeroRemoves() {
        ShopStub.start()
        val vm = NativeStorefrontViewModel(app)
        // Twenty-one adds clamp at 20. changeQuantity adds a delta: 20+5 stays 20, 20−19 gives 1,
        // and 1−5 removes the line instead of going below 1.
        repeat(21) { vm.addToCart(car) }
        assertEquals(20, vm.cart.single().quantity)
        vm.changeQuantity(car.path, 5)
        assertEquals(20, vm.cart.single().quantity)
        vm.changeQuantity(car.path, -19)
        assertEquals(1, vm.cart.single().quantity)
        vm.changeQuantity(car.path, -5)
        assertTrue(vm.cart.isEmpty())
        // A product labelled out of stock is not added.
        vm.addToCart(car.copy(availability = "ناموجود"))
        assertTrue(vm.cart.isEmpty())
        vm.addToCart(car)
        vm.removeFromCart(car.path)
        assertTrue(vm.cart.isEmpty())
    }

    @Test
    fun storedCartRefusesTamperedPathsAndClampsQuantities() {
        // Every stored entry asks for quantity 99. Only the plain /products/ path survives
        // loading, clamped to 20; the dot-segment, protocol-relative and account paths are
        // dropped.
        val stored = JSONArray(listOf("/products/../admin", "//evil.example/products/x", "/account/orders", "/products/chess").map {
            JSONObject().put("path", it).put("name", "x").put("quantity", 99)
        })
        app.getSharedPreferences("bradedex_android_cart_v1", 0).edit().putString("cart", stored.toString()).commit()
        val vm = NativeStorefrontViewModel(app)
        assertEquals(listOf("/products/chess" to 20), vm.cart.map { it.product.path to it.quantity })
    }

    @Test
    fun favoritesAreKeptForTheNextStart() {
        val vm = NativeStorefrontViewModel(app)
        vm.toggleFavorite(car.path)
        // A fresh view model sees the favorite, so each toggle is saved at once, and the second
        // toggle removes it the same way.
        assertEquals(listOf(car.path), NativeStorefrontViewModel(app).favorites.toList())
        vm.toggleFavorite(car.path)
        assertTrue(NativeStorefrontViewModel(app).favorites.isEmpty())
    }

    @Test
    fun categoryShowsItsWholeTreeElseItsOwnPage() {
        ShopStub.start()
        val vm = loaded()
        vm.selectCategory(vm.catalog!!.categories.first { it.path == "/category/toys" })
        idleUntil { !vm.loading }
        // The toys selection is expected to yield 12 products across its tree.
        assertEquals(12, vm.categoryProducts.size)
        // A category object not taken from the catalog still loads its own page, giving 6.
        vm.selectCategory(PublicCategory("عروسک", "/category/dolls"))
        idleUntil { !vm.loading }
        assertEquals(6, vm.categoryProducts.size)
        vm.selectCategory(null)
        // Clearing the selection resets the category and its products without waiting for
        // anything.
        assertTrue(vm.activeCategory == null && vm.categoryProducts.isEmpty())
    }

    @Test
    fun anEarlierCategoryPageArrivingLateChangesNothing() {
        ShopStub.start()
        val vm = loaded()
        val main = shadowOf(Looper.getMainLooper())
        vm.selectCategory(PublicCategory("عروسک", "/category/dolls"))
        // the dolls page is in; what the view model does with it waits on the main looper
        while (main.isIdle) Thread.sleep(10)
        vm.selectCategory(PublicCategory("اسباب‌بازی", "/category/toys"))
        // Runs the queued dolls result after toys was chosen: it must be ignored, leaving loading
        // on and no products, and only the toys page's 12 are shown.
        main.runOneTask()
        assertTrue(vm.loading && vm.categoryProducts.isEmpty())
        idleUntil { !vm.loading }
        assertEquals(12, vm.categoryProducts.size)
    }

    @Test
    fun cachedCatalogShowsFirstAndALargerOneOutlivesTheHomePage() {
        ShopStub.start()
        // Seeds a 40-product cache so the first catalog shown comes from disk.
        PublicCatalogCache.write(app, PublicCatalog(List(40) { PublicProduct("P$it", "/products/p$it", null, null, null) }, emptyList()))
        val vm = NativeStorefrontViewModel(app)
        val sizes = mutableListOf<Int>()
        idleUntil {
            // Records each new product count as it changes while loading.
            vm.catalog?.products?.size?.let { if (sizes.lastOrNull() != it) sizes += it }
            !vm.loading && vm.catalog?.products?.size == 30
        }
        assertEquals(40, sizes.first())
        // The first count is the cached 40, and no count of 8 may appear before the final 30. The
        // fresh catalog brings 2 banners and is written back to the cache.
        assertFalse(sizes.toString(), 8 in sizes)
        assertEquals(2, vm.catalog!!.banners.size)
        assertEquals(30, PublicCatalogCache.read(app)!!.products.size)
    }
}
