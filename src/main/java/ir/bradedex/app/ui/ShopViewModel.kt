/*
 * Holds the storefront's Compose-observable state: screen, catalog, selected product, search text,
 * category filter and a cart. refresh loads the catalog from the repository and rebuilds the cart
 * against it, while openProduct shows the catalog copy at once and then replaces it with a freshly
 * fetched one. Cart edits go through addToCart, changeQuantity and remove, which cap quantities by
 * stock. All async work runs in viewModelScope, so it is cancelled when the view model is cleared.
 */
package ir.bradedex.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.bradedex.app.data.Catalog
import ir.bradedex.app.data.CatalogRepository
import ir.bradedex.app.data.Product
import kotlinx.coroutines.launch

class ShopViewModel : ViewModel() {
    private val repository = CatalogRepository()

    var screen by mutableStateOf(Screen.Home); private set
    var catalog by mutableStateOf<Catalog?>(null); private set
    var error by mutableStateOf<String?>(null); private set
    var loading by mutableStateOf(false); private set
    var productLoading by mutableStateOf(false); private set
    var selectedProduct by mutableStateOf<Product?>(null); private set
    var search by mutableStateOf("")
    var categoryId by mutableStateOf<String?>(null); private set
    val cart = mutableStateListOf<CartItem>()
    /**
     * Sequence number of product fetches: each openProduct takes the next value, so only the
     * newest fetch may clear productLoading.
     */
    private var productLoad = 0

    init { refresh() }

    fun refresh() {
        // A refresh already in progress turns later calls into no-ops, so two loads never rewrite
        // the cart concurrently.
        if (loading) return; loading = true; error = null
        viewModelScope.launch {
            try {
                val latest = repository.catalog()
                catalog = latest
                val latestById = latest.products.associateBy { it.id }
                // Rebuilds the cart against the new catalog: lines whose product or variant is
                // gone or out of stock are dropped, and quantity is capped at tracked stock (at
                // least 1) or 99 when untracked, e.g. quantity 5 with stock 3 becomes 3.
                val newItems = cart.mapNotNull { item ->
                    val product = latestById[item.product.id] ?: return@mapNotNull null
                    val variant = product.variants.firstOrNull { it.id == item.variant.id } ?: return@mapNotNull null
                    if (!variant.inStock) return@mapNotNull null
                    item.copy(product = product, variant = variant, quantity = item.quantity.coerceAtMost(if (variant.trackInventory) variant.stockQuantity.coerceAtLeast(1) else 99))
                }
                cart.clear()
                cart.addAll(newItems)
            } catch (failure: Exception) {
                // On failure the cart is left untouched; only the catalog is cleared and a
                // customer message is set.
                catalog = null
                error = StorefrontErrorText.forCustomer(failure)
            } finally {
                loading = false
            }
        }
    }

    fun navigate(destination: Screen) { screen = destination; selectedProduct = null }
    fun setCategory(id: String?) { categoryId = id; screen = Screen.Categories; selectedProduct = null }
    fun openProduct(product: Product) {
        selectedProduct = product; productLoading = true
        val load = ++productLoad
        viewModelScope.launch {
            try {
                val latest = repository.product(product.slug)
                // If another product was opened or the sheet was closed during the fetch, the
                // result is discarded.
                if (selectedProduct?.id == latest.id) selectedProduct = latest
            } catch (_: Exception) {
                // On failure the product from the catalog stays selected.
            } finally {
                // Only the latest product fetch ends the loading.
                if (load == productLoad) productLoading = false
            }
        }
    }
    fun closeProduct() { selectedProduct = null }
    fun addToCart(product: Product) {
        // Products without a purchasable variant are ignored.
        val variant = product.purchasable ?: return
        val existing = cart.indexOfFirst { it.variant.id == variant.id }
        // An existing line is bumped through changeQuantity so the stock cap applies.
        if (existing >= 0) changeQuantity(variant.id, 1)
        else cart.add(CartItem(product, variant, 1))
    }
    fun changeQuantity(variantId: String, delta: Int) {
        val index = cart.indexOfFirst { it.variant.id == variantId }; if (index < 0) return
        val old = cart[index]
        // Tracked stock caps the count (negative stock counts as 0), untracked variants cap at 99;
        // a result of 0 removes the line, e.g. quantity 1 with delta -1.
        val max = if (old.variant.trackInventory) old.variant.stockQuantity.coerceAtLeast(0) else 99
        val count = (old.quantity + delta).coerceIn(0, max)
        if (count == 0) cart.removeAt(index) else cart[index] = old.copy(quantity = count)
    }
    fun remove(variantId: String) { cart.removeAll { it.variant.id == variantId } }
    /**
     * Both totals are recomputed from the cart on every read.
     */
    val cartCount get() = cart.sumOf { it.quantity }
    val cartSubtotal get() = cart.sumOf { it.variant.price * it.quantity }
}
