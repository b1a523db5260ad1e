/*
 * Holds the Compose-observable state of the native storefront and drives it: catalog loading, tab
 * navigation, product detail, category browsing, cart, favorites and checkout payment methods.
 * Cart and favorites live in a private SharedPreferences file, and the cart is written as JSON by
 * saveCart after each cart change and rebuilt by restoreCart at construction. On start the cached
 * catalog is shown first; refresh then fetches a fresh listing, writes it back to the cache and
 * updates cart lines with current product data. Category browsing and refresh share the loading
 * and error fields, and a counter token decides which category load may publish its result.
 */
package ir.bradedex.app.ui

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.bradedex.app.data.NativeCheckoutApi
import ir.bradedex.app.data.PaymentOption
import ir.bradedex.app.data.PublicCatalog
import ir.bradedex.app.data.PublicCatalogCache
import ir.bradedex.app.data.PublicCategory
import ir.bradedex.app.data.PublicProduct
import ir.bradedex.app.data.PublicSiteRepository
import ir.bradedex.app.data.PublicStoreContact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class NativeStorefrontViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val repository = PublicSiteRepository()
    private val checkoutApi = NativeCheckoutApi()
    /**
     * One preferences file holds both the "cart" JSON string and the "favorites" string set, so
     * clearing it in clearCustomerData wipes both.
     */
    private val preferences = application.getSharedPreferences("bradedex_android_cart_v1", Context.MODE_PRIVATE)

    internal var tab by mutableStateOf(NativeTab.Home)
    var loading by mutableStateOf(false); private set
    var catalog by mutableStateOf<PublicCatalog?>(null); private set
    var error by mutableStateOf<String?>(null); private set
    var search by mutableStateOf("")
    var searchVisible by mutableStateOf(false); private set
    /**
     * Paging size for result lists: showMore goes 24, 48, 72, and select resets it to 24 when
     * entering the Search tab.
     */
    var visibleCount by mutableStateOf(24); private set
    fun showMore() { visibleCount += 24 }
    var activeCategory by mutableStateOf<PublicCategory?>(null); private set
    var categoryProducts by mutableStateOf<List<PublicProduct>>(emptyList()); private set
    /**
     * Incremented on each non-null selectCategory call; a launched load compares its captured
     * value against this to know whether it is still the latest.
     */
    private var categoryLoad = 0
    var chosenProduct by mutableStateOf<PublicProduct?>(null); private set
    var checkoutVisible by mutableStateOf(false); private set

    var checkoutMethods by mutableStateOf<List<PaymentOption>>(emptyList())
        private set
    var checkoutMethodsError by mutableStateOf<String?>(null)
        private set
    var checkoutMethodsLoading by mutableStateOf(false)
        private set
    internal val cart = mutableStateListOf<NativeCartLine>()
    val favorites = mutableStateListOf<String>()

    init {
        // The cart and favorites are restored synchronously so the first frame already shows them,
        // while the cached catalog, possibly null, is read on the IO dispatcher before refresh
        // starts.
        restoreCart()
        favorites.addAll(preferences.getStringSet("favorites", emptySet()).orEmpty())
        viewModelScope.launch {
            val cached = withContext(Dispatchers.IO) { PublicCatalogCache.read(application) }
            catalog = cached
            refresh()
        }
    }

    /**
     * Rebuilds the cart from stored JSON, skipping malformed entries one by one; any parse
     * exception discards the whole cart rather than keeping a partial one.
     */
    private fun restoreCart() {
        try {
            val array = JSONArray(preferences.getString("cart", "[]") ?: "[]")
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val path = item.optString("path")
                // Only product paths under /products/ without ".." or "//" are accepted, so a
                // tampered stored entry is dropped.
                if (!path.startsWith("/products/") || path.contains("..") || path.contains("//")) continue
                val name = item.optString("name").takeIf(String::isNotBlank) ?: continue
                val product = PublicProduct(
                    name = name,
                    path = path,
                    priceLabel = item.optString("priceLabel").takeIf(String::isNotBlank),
                    availability = item.optString("availability").takeIf(String::isNotBlank),
                    imageUrl = item.optString("imageUrl").takeIf(String::isNotBlank)
                )
                // A missing quantity defaults to 1 and stored values are clamped, so 0 becomes 1
                // and 35 becomes 20.
                cart += NativeCartLine(product, item.optInt("quantity", 1).coerceIn(1, 20))
            }
        } catch (_: Exception) {
            cart.clear()
        }
    }

    /**
     * Null optional fields are stored as empty strings; restoreCart turns blank strings back into
     * null, so the round trip preserves them.
     */
    private fun saveCart() {
        val array = JSONArray()
        cart.forEach { line ->
            array.put(JSONObject()
                .put("path", line.product.path)
                .put("name", line.product.name)
                .put("priceLabel", line.product.priceLabel.orEmpty())
                .put("availability", line.product.availability.orEmpty())
                .put("imageUrl", line.product.imageUrl.orEmpty())
                .put("quantity", line.quantity))
        }
        preferences.edit().putString("cart", array.toString()).apply()
    }

    fun refresh() {
        // The loading flag guards against parallel refreshes; since selectCategory also sets it,
        // refresh returns early while a category load is running.
        if (loading) return
        loading = true
        error = null
        viewModelScope.launch {
            try {
                // The callback may deliver partial snapshots before the final result, each applied
                // on the main dispatcher.
                val loaded = repository.listing { snapshot ->
                    withContext(Dispatchers.Main) {
                        // Keep an already loaded catalog with more products instead of
                        // replacing it with a smaller snapshot; only banners and contact are taken over.
                        catalog = catalog?.let { existing ->
                            if (existing.products.size > snapshot.products.size) {
                                existing.copy(
                                    banners = snapshot.banners.ifEmpty { existing.banners },
                                    contact = snapshot.contact.takeIf { it != PublicStoreContact() }
                                        ?: existing.contact
                                )
                            } else snapshot
                        } ?: snapshot
                    }
                }
                // The final result replaces the catalog even if an earlier snapshot was larger.
                catalog = loaded
                withContext(Dispatchers.IO) { PublicCatalogCache.write(getApplication(), loaded) }
                val freshProducts = loaded.products.associateBy { it.path }
                // Cart lines whose path appears in the fresh listing get the new product data but
                // keep their quantity; lines for products no longer listed stay unchanged.
                cart.indices.toList().forEach { index ->
                    val line = cart[index]
                    freshProducts[line.product.path]?.let { cart[index] = line.copy(product = it) }
                }
                saveCart()
            } catch (exception: Exception) {
                // With a cached or partial catalog already shown, a failed refresh stays silent
                // instead of showing an error.
                if (catalog == null) error = exception.friendly()
            } finally {
                loading = false
            }
        }
    }

    /**
     * Switching tabs always closes the product detail and checkout; the search bar is shown only
     * for the Search tab.
     */
    internal fun select(next: NativeTab) {
        tab = next
        searchVisible = next == NativeTab.Search
        if (next == NativeTab.Search) visibleCount = 24
        chosenProduct = null
        checkoutVisible = false
    }

    fun openSearch() {
        tab = NativeTab.Home
        searchVisible = true
        chosenProduct = null
        checkoutVisible = false
    }

    fun open(product: PublicProduct) { chosenProduct = product; checkoutVisible = false }
    fun closeProduct() { chosenProduct = null }

    /**
     * Checkout opens on the Cart tab and starts loading payment methods; an empty cart makes this
     * a no-op.
     */
    fun openCheckout() {
        if (cart.isEmpty()) return
        chosenProduct = null
        tab = NativeTab.Cart
        checkoutVisible = true
        loadMethods()
    }

    fun closeCheckout() { checkoutVisible = false }

    fun addToCart(product: PublicProduct) {
        // Products whose availability equals the out-of-stock label cannot be added.
        if (product.availability == "ناموجود") return
        val index = cart.indexOfFirst { it.product.path == product.path }
        // A new path starts at quantity 1; an existing line grows by one up to 20, after which
        // further adds change nothing but still save.
        if (index == -1) cart += NativeCartLine(product, 1)
        else if (cart[index].quantity < 20) cart[index] = cart[index].copy(quantity = cart[index].quantity + 1)
        saveCart()
    }

    fun changeQuantity(path: String, delta: Int) {
        val index = cart.indexOfFirst { it.product.path == path }
        if (index < 0) return
        // The result is clamped, so quantity 3 with delta -5 gives 0 and removes the line, and 3
        // with delta +30 gives 20.
        val quantity = (cart[index].quantity + delta).coerceIn(0, 20)
        if (quantity == 0) cart.removeAt(index) else cart[index] = cart[index].copy(quantity = quantity)
        saveCart()
    }

    fun removeFromCart(path: String) {
        cart.removeAll { it.product.path == path }
        saveCart()
    }

    fun clearCartAfterConfirmedOrder() {
        cart.clear()
        saveCart()
    }

    /**
     * Resets the in-memory customer state and clears every key in the preferences file; the
     * catalog and current tab are kept.
     */
    fun clearCustomerData() {
        cart.clear()
        favorites.clear()
        search = ""
        searchVisible = false
        chosenProduct = null
        checkoutVisible = false
        preferences.edit().clear().apply()
    }

    fun toggleFavorite(path: String) {
        if (favorites.contains(path)) favorites.remove(path) else favorites.add(path)
        // A copy of the list is stored as a set, so duplicate paths cannot persist.
        preferences.edit().putStringSet("favorites", favorites.toSet()).apply()
    }

    /**
     * Counts units, not lines: two lines with quantities 2 and 3 give 5.
     */
    fun cartCount() = cart.sumOf { it.quantity }


    fun selectCategory(category: PublicCategory?) {
        activeCategory = category
        chosenProduct = null
        checkoutVisible = false
        tab = NativeTab.Categories
        categoryProducts = emptyList()
        if (category == null) return
        // Only the latest category load may show its result or error and end the loading.
        val load = ++categoryLoad
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val complete = catalog
                val relatedIds = mutableSetOf<String?>()
                // Collects the category id plus all descendant ids; a null id or missing catalog
                // leaves the set empty, so the local filter finds nothing.
                if (category.id != null && complete != null) {
                    relatedIds += category.id
                    // Each pass adds children of ids already found, and repeating once per
                    // category reaches every depth regardless of list order, e.g. A(1), B(parent
                    // 1, id 2), C(parent 2, id 3) yields {1, 2, 3}.
                    repeat(complete.categories.size) {
                        complete.categories.forEach { child ->
                            if (relatedIds.contains(child.parentId) && child.id != null) {
                                relatedIds += child.id
                            }
                        }
                    }
                }
                val products = complete?.products.orEmpty().filter { product ->
                    product.categoryIds.any(relatedIds::contains)
                }
                // The network listing for the category path is fetched only when no locally known
                // product matches.
                val loaded = if (products.isNotEmpty()) {
                    products
                } else repository.listing(category.path).products
                if (load == categoryLoad) categoryProducts = loaded
            } catch (exception: Exception) {
                if (load == categoryLoad) error = exception.friendly()
            } finally { if (load == categoryLoad) loading = false }
        }
    }

    /**
     * Unlike openCheckout, a retry first empties the previous methods so stale options disappear
     * while loading.
     */
    fun retryCheckoutMethods() {
        if (checkoutMethodsLoading) return
        checkoutMethods = emptyList()
        checkoutMethodsError = null
        loadMethods()
    }

    /**
     * The loading flag prevents overlapping requests; on failure the previous list is kept and
     * only the error text is set.
     */
    private fun loadMethods() {
        if (checkoutMethodsLoading) return
        checkoutMethodsLoading = true
        checkoutMethodsError = null
        viewModelScope.launch {
            try {
                checkoutMethods = checkoutApi.paymentMethods()
            } catch (_: Exception) {
                checkoutMethodsError = "روش\u200cهای پرداخت فعلاً در دسترس نیستند."
            } finally {
                checkoutMethodsLoading = false
            }
        }
    }

    /**
     * Chooses a Persian message by substring of the exception message; a null message falls
     * through to the generic text.
     */
    private fun Exception.friendly(): String {
        val detail = message.orEmpty()
        return when {
            "HTTP 404" in detail -> "مسیر عمومی محصولات در سایت پیدا نشد."
            "HTTP 502" in detail || "HTTP 503" in detail -> "سرور فروشگاه به درخواست دریافت داده پاسخ مناسب نمی\u200cدهد."
            "No public product cards" in detail -> "صفحه عمومی فروشگاه باز شد، اما ساختار محصولات برای اپ قابل خواندن نبود."
            else -> "دریافت اطلاعات محصولات از سماک پلاس امکان\u200cپذیر نشد."
        }
    }
}
