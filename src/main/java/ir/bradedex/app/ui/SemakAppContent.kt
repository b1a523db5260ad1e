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

private class SemakAppContent(private val model: ShopViewModel, private val context: Context, private val loader: ImageLoader) {
    @Composable operator fun invoke(insets: PaddingValues) {
        Box(Modifier.fillMaxSize().padding(insets).background(Color.White)) {
            // Read once into a local so the null check below holds for the whole else branch.
            val catalog = model.catalog
            // Orders and account pages are shown even before the catalog is loaded
            if (model.screen == Screen.Orders && model.selectedProduct == null) OrdersPage() else if (model.screen == Screen.Account && model.selectedProduct == null) AccountPage() else if (catalog == null) {
                // While loading, no retry action is passed; otherwise model.error is shown, with a
                // fixed message when it is null.
                StateMessage(if (model.loading) "دریافت اطلاعات فروشگاه نمونه" else "اتصال به فروشگاه برقرار نشد", if (model.loading) "در حال دریافت اطلاعات واقعی از store.example" else model.error ?: "دریافت اطلاعات فروشگاه در حال حاضر امکان‌پذیر نیست.", model.loading, if (model.loading) null else model::retryLoad, { openOfficialPage(context, "/") })
            } else {
                val selectedProduct = model.selectedProduct
                // A selected product takes precedence over every tab, so Orders and Account also
                // give way to the product page while one is open.
                if (selectedProduct != null) ProductPage(selectedProduct, catalog, model, loader) else when (model.screen) {
                    Screen.Home -> HomePage(catalog, model, loader); Screen.Categories -> CategoriesPage(catalog, model, loader); Screen.Cart -> CartPage(catalog, model, loader); Screen.Orders -> OrdersPage(); Screen.Account -> AccountPage()
                }
                // During a reload the previous catalog stays on screen, and only this small
                // indicator at the top signals the refresh.
                if (model.loading) CircularProgressIndicator(Modifier.align(Alignment.TopCenter).size(24.dp))
            }
        }
    }
}
