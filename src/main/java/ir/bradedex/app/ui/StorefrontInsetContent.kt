/*
 * Builds the storefront screen body from state the caller owns. The given WebView fills a white
 * box inside the scaffold insets, and pageError, loading and progress decide what is drawn over
 * it. When pageError holds a message, an opaque full-screen column covers the page with a card
 * filled by CardContent, which is handed the same WebView, tab, error and loading holders.
 * Otherwise, a small centered spinner shows only early in a load.
 */
package ir.bradedex.app.ui

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/** Hosts the storefront WebView, with an error card or a loading spinner drawn over it. */
@Composable
internal fun StorefrontInsetContent(
    insets: PaddingValues,
    webView: WebView,
    pageError: MutableState<String?>,
    context: Context,
    tab: MutableState<StoreTab>,
    loading: MutableState<Boolean>,
    progress: MutableFloatState,
) {
    // Padding comes before background, so the white fill covers only the area inside the insets.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(insets)
            .background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory hands back the caller's existing WebView instead of creating one, so the
        // page and its history live outside this composable.
        AndroidView(
            factory = { webView },
            modifier = Modifier.fillMaxSize(),
        )
        // The error branch is tested first, so an error hides the spinner even while loading is
        // still true.
        when {
            pageError.value != null -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(SemakSurface)
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                    ) {
                        CardContent(
                            webView = webView,
                            context = context,
                            tab = tab,
                            pageError = pageError,
                            loading = loading,
                        )
                    }
                }
            }
            // With loading true and progress 0.05 the spinner shows; from 0.1 on, the partly drawn
            // page is left visible instead.
            loading.value && progress.floatValue < 0.1f -> {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(28.dp),
                )
            }
        }
    }
}
