package ir.bradedex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.bradedex.app.data.PublicProduct

internal val Ink = Color(0xFF17213C)

internal val Background = Color(0xFFF7F8FC)

/**
 * Renders the search screen as list items: brand and quality filter rows, products two per row, a
 * count bar and a cart button.
 */
private fun LazyListScope.modernSearchItems(result: List<PublicProduct>, vm: NativeStorefrontViewModel) {
    item { Text("نتایج زنده فروشگاه نمونه", color = Color(0xFF7B8798), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Black, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center) }
    // Entrance delay grows by 16 per chip and stops growing at index 7, so index 0 starts at 36
    // and every chip from index 7 on starts at 148. Tapping a brand reruns the search with the
    // current query.
    item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier
        .fillMaxWidth()
        .horizontalScroll(rememberScrollState())) { vm.brands.forEachIndexed { index, brand -> ModernChip(brand, brand == vm.brand, modifier = Modifier.animateEnter(36 + minOf(index,7)*16, 360)) { vm.search(vm.query, brand = brand) } } } }
    // Each mode string is both the chip label and the value sent to setQualityMode. A chip is
    // selected when that string equals vm.qualityMode.
    item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier
        .fillMaxWidth()
        .horizontalScroll(rememberScrollState())) { listOf("همه","دستساز","تجاری","فنی","بدون هید").forEach { mode -> ModernChip(mode, vm.qualityMode == mode, Gold) { vm.setQualityMode(mode) } } } }
    // Two products per row
    items(result.chunked(2)) { row -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) { row.forEach { ModernCompactProductCard(it, vm, Modifier.weight(1f)) }; if (row.size == 1) Spacer(Modifier.weight(1f)) } }
    // The count is the size of the result list that was passed in.
    item { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth().background(Surface,RoundedCornerShape(18.dp)).padding(14.dp)) { LocalSemakLogo(Modifier.size(42.dp)); Text("${result.size} محصول", color = Color(0xFF6B7687), fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)); ModernChip("بهترین قیمت", selected = true, color = Gold) {} } }
    item { Button({ vm.openCart() }, Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(18.dp), colors = ButtonDefaults.buttonColors(Ink, Color.White)) { Icon(Icons.Rounded.ShoppingCart, null); Spacer(Modifier.width(10.dp)); Text("مشاهده سبد خرید", fontWeight = FontWeight.Black) } }
}

@Composable
internal fun ProductDetails(product: PublicProduct, vm: NativeStorefrontViewModel) {
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        contentPadding = PaddingValues(16.dp),
    ) {
        // Clip comes before background so the surface fill gets the rounded corners.
        item { NativeProductImage(product.image, Modifier
            .fillMaxWidth()
            .height(245.dp)
            .clip(RoundedCornerShape(32.dp))
            .background(Surface)) }
        item { Text(product.title, color = Ink, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black) }
        item { Text("${product.price} تومان", color = Brand2, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black) }
        item { Button(onClick = { vm.addToCart(product) }, shape = RoundedCornerShape(18.dp), modifier = Modifier.fillMaxWidth().height(56.dp)) { Text("افزودن به سبد خرید") } }
        item { Text("در سبد خرید همین اسم، قیمت برای خرید حقیقی حفظ می‌شود.") }
    }
}

@Composable
internal fun ModernCart(vm: NativeStorefrontViewModel) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp), contentPadding = PaddingValues(16.dp)) {
        item { Text("سبد خرید فروشگاه نمونه", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black) }
        item { ModernTrustRow(vm) }
        // An empty cart shows only the empty state, with no rows and no summary. The trust row and
        // the delivery card show in both cases.
        if (vm.cart.isEmpty()) item { ModernCartEmpty(vm) } else {
            // Each entry is keyed by product path, so cart entries must have distinct paths
            // because LazyColumn rejects duplicate keys. The cart is copied with toList before it
            // is handed to items.
            items(vm.cart.toList(), key = { it.product.path }) { entry -> ModernCartRow(entry.product, entry.quantity, onMinus = { vm.removeOne(entry.product) }, onPlus = { vm.addToCart(entry.product, 1) }, onRemove = { vm.removeFromCart(entry.product) }) }
            item { ModernCartSummary(vm) }
        }
        item { ModernDeliveryCard() }
    }
}

@Composable
internal fun TinyAction(icon: ImageVector, label: String, action: () -> Unit) {
    // The label is used as the icon's content description. Clip comes before background and
    // clickable so the fill and the touch area follow the rounded shape.
    Box(Modifier.size(29.dp).clip(RoundedCornerShape(9.dp)).background(Background).clickable(onClick=action), contentAlignment=Alignment.Center){ Icon(icon,label,Modifier.size(17.dp),tint=Ink) }
}
