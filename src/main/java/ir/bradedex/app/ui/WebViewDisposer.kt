/*
 * Releases a WebView when its Compose effect ends: it stops loading, swaps out both clients, then
 * destroys it.
 */
package ir.bradedex.app.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.DisposableEffectResult

class WebViewDisposer(private val webView: WebView) : DisposableEffectResult {
    override fun dispose() {
        webView.stopLoading()
        webView.webChromeClient = null
        webView.webViewClient = WebViewClient()
        webView.destroy()
    }
}
