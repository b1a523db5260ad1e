/*
 * Lays out one padded row. On the left is a column with a caption and the product's price, and on
 * the right is a circular availability badge whose background depends on the availability text.
 */
package ir.bradedex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.bradedex.app.data.PublicProduct

@Composable
internal fun ColumnScope.ProductDetailsCardContent(product: PublicProduct) {
    Row(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // weight(1f) gives the price column all the width the badge leaves, so the badge keeps its
        // size at the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("قیمت فروشگاه", color = Muted, fontSize = 12.sp)
            // A null priceLabel shows a fixed fallback text, so the price line is never empty.
            Text(product.priceLabel ?: "نامشخص", color = Hot, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        }
        // Only an exact match of availability with this literal gets the fixed light background. A
        // null or any other text, even with extra spaces, gets SoftPink.
        Surface(shape = CircleShape, color = if (product.availability == "موجود") Color(0xFFE7F8F1) else SoftPink) {
            ProductDetailsBadge(product)
        }
    }
}
