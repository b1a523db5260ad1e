package ir.bradedex.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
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

/** One item per BrowserTab; a tap opens that part of the site. */
@Composable
internal fun RowScope.ChromeStorefrontAppNavigationBarContent(
    chosen: MutableState<BrowserTab?>,
    error: MutableState<Boolean>,
    context: Context,
) {
    BrowserTab.entries.forEach { tab ->
        NavigationBarItem(
            selected = chosen.value == tab,
            onClick = { chromeStorefrontAppOpen(context, chosen, error, tab) },
            icon = { Text(tab.label.take(1)) },
            label = { Text(tab.label) },
        )
    }
}

/**
 * Opens the tab's page of the official site in a custom tab, or any browser; error is set when
 * the address is refused or nothing can open it.
 */
internal fun chromeStorefrontAppOpen(
    context: Context,
    chosen: MutableState<BrowserTab?>,
    error: MutableState<Boolean>,
    tab: BrowserTab,
) {
    chosen.value = tab
    if (!OfficialBrowserRoutes.valid(tab)) {
        error.value = true
        return
    }
    val uri = Uri.parse(OfficialBrowserRoutes.url(tab))
    error.value = try {
        CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, uri)
        false
    } catch (_: ActivityNotFoundException) {
        true
    }
}

@Composable
internal fun ChromeStorefrontAppButtonContent() {
    Text("ورود به فروشگاه")
}
