package ir.bradedex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val Background = Color(0xFFF7F8FC)

// Top bar: navigation button, logo, refresh button and cart with an item-count badge.
@Composable
private fun ModernTopBar(vm: NativeStorefrontViewModel) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The back button appears only while checkout or a product is open, so the tab screens
        // have no back button.
        if (vm.checkoutVisible || vm.chosenProduct != null) {
            // When checkout and a product are both open, back closes checkout first. The product
            // view stays open until the next back press.
            IconButton(onClick = { if (vm.checkoutVisible) vm.closeCheckout() else vm.closeProduct() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
        }
        // Weight 1 makes the logo take the leftover width, which pushes the refresh and cart
        // buttons to the end.
        OfficialSemakLogo(modifier = Modifier.weight(1f).height(44.dp))
        IconButton(onClick = { vm.refresh() }) { Icon(Icons.Filled.Refresh, contentDescription = null) }
        // The cart shortcut is hidden during checkout, so it can't switch tabs away from an open
        // checkout.
        if (!vm.checkoutVisible) {
            Box(
                modifier = Modifier.size(42.dp).clip(CircleShape).background(Background).clickable { vm.select(NativeTab.Cart) },
                contentAlignment = Alignment.Center
            ) {
                // The badge is left out when the count is zero or below.
                BadgedBox(badge = {
                    if (vm.cartCount() > 0) Badge { Text(vm.cartCount().toString()) }
                }) { Icon(Icons.Filled.ShoppingCart, contentDescription = null) }
            }
        }
    }
}
