/*
 * Wraps the product's price and availability row in a white card with rounded corners. The row
 * comes from ProductDetailsCardContent, and the LazyItemScope receiver limits calls to lazy list
 * items.
 */
package ir.bradedex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ir.bradedex.app.data.PublicProduct

@Composable
internal fun LazyItemScope.ProductDetailsCard(product: PublicProduct) {
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        ProductDetailsCardContent(product)
    }
}
