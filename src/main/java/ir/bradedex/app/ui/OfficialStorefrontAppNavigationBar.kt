/*
 * Draws the bottom navigation bar with one item per StoreTab entry, each with a fixed icon and the
 * entry's title as its label. The selected item is read from the shared tab state. A tap writes
 * that state and bumps navRevision, so anything observing either value can react to the change.
 */
package ir.bradedex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
private fun AppNavigationBar(
    tab: MutableState<StoreTab>,
    navRevision: MutableIntState,
) {
    NavigationBar(containerColor = Color.White) {
        // Items follow enum declaration order. A new StoreTab entry adds an item, and the
        // exhaustive when below stops compiling until that entry gets an icon.
        StoreTab.entries.forEach { item ->
            val icon =
                when (item) {
                    StoreTab.Home -> Icons.Default.Home
                    StoreTab.Categories -> Icons.Default.Category
                    StoreTab.Cart -> Icons.Default.ShoppingCart
                    StoreTab.Orders -> Icons.Default.ReceiptLong
                    StoreTab.Account -> Icons.Default.Person
                }

            NavigationBarItem(
                selected = item == tab.value,
                onClick =
                    remember(tab, item, navRevision) {
                        {
                            tab.value = item
                            // This runs even when the tapped tab is already selected. A re-tap
                            // still signals navigation: with revision 3 and the tab unchanged, the
                            // revision becomes 4.
                            navRevision.intValue += 1
                        }
                    },
                icon = { NavigationIcon(icon) },
                label = { NavigationLabel(item) },
            )
        }
    }
}

@Composable
private fun NavigationIcon(icon: ImageVector) {
    // No content description is given; the label beside the icon already shows the item's title.
    Icon(icon, contentDescription = null)
}

@Composable
private fun NavigationLabel(item: StoreTab) {
    Text(item.title)
}
