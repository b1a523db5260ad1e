package ir.bradedex.app.ui

import android.content.Context
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun ChromeStorefrontAppBottomBar(
    chosen: MutableState<BrowserTab?>,
    error: MutableState<Boolean>,
    context: Context,
) {
    // Hands the caller's own chosen and error state holders to the bar items, unwrapped.
    NavigationBar(containerColor = Color.White) {
        ChromeStorefrontAppNavigationBarContent(chosen, error, context)
    }
}
