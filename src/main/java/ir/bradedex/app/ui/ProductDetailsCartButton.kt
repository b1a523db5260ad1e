/*
 * A full-width button that adds the shown product to the view model's cart and then switches the
 * selected tab to the cart.
 */
package ir.bradedex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.bradedex.app.data.PublicProduct

@Composable
internal fun LazyItemScope.ProductDetailsCartButton(product: PublicProduct, vm: NativeStorefrontViewModel) {
    // The button is disabled only when availability equals the unavailable literal exactly, so a
    // null or any other value still allows adding. addToCart is called before select, so the cart
    // call comes before the tab changes.
    Button(
        modifier = Modifier.fillMaxWidth().height(56.dp),
        enabled = product.availability != "ناموجود",
        shape = RoundedCornerShape(18.dp),
        onClick = {
            vm.addToCart(product)
            vm.select(NativeTab.Cart)
        }
    ) {
        Text("افزودن به سبد", fontWeight = FontWeight.ExtraBold)
    }
}
