/*
 * Renders the shop app's screens from the state held by a ShopViewModel, choosing one page per
 * recomposition. SemakAppContent.invoke routes between a loading or failure message, a product
 * detail page, and the home, categories, cart, orders and account pages. Every page reads its
 * state from the model and sends user actions back to it through model calls. Catalog pages get
 * the catalog and the image loader passed down, and product images are fetched through
 * SitePolicy.productImageUrl.
 */
package ir.bradedex.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import coil.compose.AsyncImage
import ir.bradedex.app.data.Catalog
import ir.bradedex.app.data.Product
import ir.bradedex.app.data.SitePolicy

/**
 * Holds the view model, the context used to open the store site, and the Coil loader shared by
 * every image on the pages.
 */
private class SemakAppContent(private val model: ShopViewModel, private val context: Context, private val loader: ImageLoader) {
    @Composable operator fun invoke(insets: PaddingValues) {
        Box(Modifier.fillMaxSize().padding(insets).background(Color.White)) {
            // Copying to a local val lets the else branch use the catalog as non-null, since a
            // property read from the model cannot be smart-cast.
            val catalog = model.catalog
            // Orders and account pages are shown even before the catalog is loaded
            if (model.screen == Screen.Orders && model.selectedProduct == null) OrdersPage() else if (model.screen == Screen.Account && model.selectedProduct == null) AccountPage() else if (catalog == null) {
                // While loading, retry is null, so no retry button appears beside the spinner. On
                // failure, model.error is shown, with a fixed message when it is null, and
                // openSite passes "/" to openOfficial.
                StateMessage(if (model.loading) "دریافت اطلاعات فروشگاه نمونه" else "اتصال به فروشگاه برقرار نشد", if (model.loading) "در حال دریافت اطلاعات واقعی از store.example" else model.error ?: "دریافت اطلاعات فروشگاه در حال حاضر امکان‌پذیر نیست.", model.loading, if (model.loading) null else model::refresh, { openOfficial(context, "/") })
            } else {
                // A selected product takes precedence over the chosen screen tab, so the product
                // page stays open until closeProduct clears it.
                val selectedProduct = model.selectedProduct
                if (selectedProduct != null) ProductPage(selectedProduct, catalog, model, loader) else when (model.screen) {
                    Screen.Home -> HomePage(catalog, model, loader); Screen.Categories -> CategoriesPage(catalog, model, loader); Screen.Cart -> CartPage(catalog, model, loader); Screen.Orders -> OrdersPage(); Screen.Account -> AccountPage()
                }
                // Overlays a small spinner during a reload that happens while a catalog is already
                // shown, leaving the current page visible.
                if (model.loading) CircularProgressIndicator(Modifier.align(Alignment.TopCenter).size(24.dp))
            }
        }
    }
}

@Composable
private fun StateMessage(title: String, message: String, loading: Boolean, retry: (() -> Unit)?, openSite: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        if (loading) CircularProgressIndicator()
        Text(title, color = SemakNavy, fontWeight = FontWeight.Bold)
        Text(message, color = Color.Gray, textAlign = TextAlign.Center)
        retry?.let { Button(onClick = it) { Text("تلاش دوباره") } }
        OutlinedButton(onClick = openSite) { Text("مشاهده سایت فروشگاه") }
    }
}

@Composable
private fun ShopProductRow(product: Product, model: ShopViewModel, loader: ImageLoader) {
    // Because clickable comes before padding, the padded margin also opens the product.
    Row(Modifier.fillMaxWidth().clickable { model.openProduct(product) }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(SitePolicy.productImageUrl(product.id), product.name, loader, Modifier.size(64.dp))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(product.name, color = SemakNavy, fontWeight = FontWeight.Bold)
            // The preview price is truncated by toLong, so 12500.9 shows as 12500. A product with
            // no preview shows the unknown-price text instead.
            Text(product.preview?.let { "${it.price.toLong()} تومان" } ?: "قیمت نامشخص", color = SemakRed)
        }
    }
}

@Composable
private fun HomePage(catalog: Catalog, model: ShopViewModel, loader: ImageLoader) {
    // Lists every catalog product in catalog order, composing rows lazily as they scroll into
    // view.
    LazyColumn { items(catalog.products) { ShopProductRow(it, model, loader) } }
}

@Composable
private fun CategoriesPage(catalog: Catalog, model: ShopViewModel, loader: ImageLoader) {
    LazyColumn {
        items(catalog.categories) { category ->
            Text(category.name, Modifier.fillMaxWidth().clickable { model.setCategory(category.id) }.padding(14.dp), color = if (category.id == model.categoryId) SemakRed else SemakNavy)
        }
        // Only products whose categoryId equals the selected id follow the category list. If none
        // match, only the categories are shown.
        items(catalog.products.filter { it.categoryId == model.categoryId }) { ShopProductRow(it, model, loader) }
    }
}

@Composable
private fun ProductPage(product: Product, catalog: Catalog, model: ShopViewModel, loader: ImageLoader) {
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        AsyncImage(SitePolicy.productImageUrl(product.id), product.name, loader, Modifier.fillMaxWidth().height(220.dp))
        Text(product.name, color = SemakNavy, fontWeight = FontWeight.Bold)
        // The category name is skipped when no category has the product's categoryId.
        catalog.categories.firstOrNull { it.id == product.categoryId }?.let { Text(it.name, color = Color.Gray) }
        product.description?.let { Text(it) }
        Text(product.purchasable?.let { "${it.price.toLong()} تومان" } ?: "ناموجود", color = SemakRed)
        // Adding is disabled when there is no purchasable entry, and while productLoading is true.
        Button(onClick = { model.addToCart(product) }, enabled = product.purchasable != null && !model.productLoading) { Text("افزودن به سبد") }
        OutlinedButton(onClick = model::closeProduct) { Text("بازگشت") }
    }
}

@Composable
private fun CartPage(catalog: Catalog, model: ShopViewModel, loader: ImageLoader) {
    LazyColumn {
        // toList takes a snapshot of the cart for this composition. Rows are keyed by position,
        // not by variant.
        items(model.cart.toList()) { item ->
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(SitePolicy.productImageUrl(item.product.id), item.product.name, loader, Modifier.size(48.dp))
                Text("${item.product.name} (${item.variant.title}) × ${item.quantity}", Modifier.weight(1f))
                // Quantity changes and removal address the cart line by variant id, passing +1 or
                // -1 as the delta.
                TextButton(onClick = { model.changeQuantity(item.variant.id, 1) }) { Text("+") }
                TextButton(onClick = { model.changeQuantity(item.variant.id, -1) }) { Text("−") }
                TextButton(onClick = { model.remove(item.variant.id) }) { Text("حذف") }
            }
        }
        // The subtotal is truncated to a whole number. Its unit label depends only on whether the
        // store currency code is exactly "IRR".
        item { Text("جمع: ${model.cartSubtotal.toLong()} ${if (catalog.store.currencyCode == "IRR") "ریال" else "تومان"}", Modifier.padding(12.dp), fontWeight = FontWeight.Bold) }
    }
}

@Composable
private fun OrdersPage() {
    // A static notice with no model access, so it renders even without a catalog.
    Text("پیگیری سفارش‌ها در سایت رسمی فروشگاه انجام می‌شود.", Modifier.fillMaxWidth().padding(24.dp), textAlign = TextAlign.Center)
}

@Composable
private fun AccountPage() {
    Text("حساب کاربری در سایت رسمی فروشگاه در دسترس است.", Modifier.fillMaxWidth().padding(24.dp), textAlign = TextAlign.Center)
}
