package ir.bradedex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import ir.bradedex.app.auth.CustomerAuthViewModel

private val Ink = Color(0xFF17213C)

private val Muted = Color(0xFF788298)

private val Background = Color(0xFFF7F8FC)

private val Hot = Color(0xFFF42D5A)

private val Violet = Color(0xFF7967F7)

private val SoftPink = Color(0xFFFFEAF0)

private val SoftBlue = Color(0xFFECF3FF)

private val Mint = Color(0xFF29AE8E)

private val Outline = Color(0xFFECEEF4)

@Composable
fun ModernSemakApp(vm: NativeStorefrontViewModel, auth: CustomerAuthViewModel) {
    // Back is intercepted only while checkout, a product or search is open; otherwise the system
    // handles it.
    val immersiveFlow = vm.checkoutVisible || vm.chosenProduct != null || vm.searchVisible
    BackHandler(enabled = immersiveFlow) {
        // Checkout closes before the product, so back from checkout opened over a product leaves
        // that product showing. Search alone falls through to Home.
        when {
            vm.checkoutVisible -> vm.closeCheckout()
            vm.chosenProduct != null -> vm.closeProduct()
            else -> vm.select(NativeTab.Home)
        }
    }
    // Forces right-to-left for the whole scaffold, bars included, whatever the device locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Scaffold(
            containerColor = Background,
            topBar = { ModernSemakAppTopBar(vm) },
            bottomBar = { ModernSemakAppBottomBar(vm) },
            content = { innerPadding ->
                ModernSemakAppContent(
                    vm = vm,
                    auth = auth,
                    padding = innerPadding,
                )
            },
        )
    }
}
