/*
 * Builds the card shown when a storefront page fails: an icon, a title, the current pageError
 * message and two actions. Reload clears the error, raises loading and asks the WebView to reload.
 * The outlined button builds a site address from the selected tab's path and passes it to
 * openInBrowser. Both actions report back only through the pageError and loading states, which the
 * caller owns.
 */
package ir.bradedex.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CardContent(
    webView: WebView,
    context: Context,
    tab: MutableState<StoreTab>,
    pageError: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .padding(22.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("\uD83E\uDDF8", fontSize = 48.sp)
        Text(
            "\u0641\u0631\u0648\u0634\u06AF\u0627\u0647 \u0646\u0645\u0648\u0646\u0647",
            color = SemakNavy,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        // A null error renders as empty text, so the card keeps its layout while no message is
        // set.
        Text(
            text = pageError.value.orEmpty(),
            textAlign = TextAlign.Center,
        )
        // Both states are reset before reload(), so observers see a fresh load starting instead of
        // the old error.
        Button(
            onClick = {
                pageError.value = null
                loading.value = true
                webView.reload()
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            ReloadLabel()
        }
        OutlinedButton(
            onClick = {
                val url = "https://shop.example" + tab.value.path
                openInBrowser(context, pageError, url)
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            OpenInBrowserLabel()
        }
    }
}

@Composable
private fun ReloadLabel() {
    Text("تلاش دوباره")
}

@Composable
private fun OpenInBrowserLabel() {
    Text("باز کردن در مرورگر")
}

/** Opens the address in the device's browser when the policy allows it; otherwise, or when nothing can open it, says so in pageError. */
private fun openInBrowser(context: Context, pageError: MutableState<String?>, url: String) {
    // The policy check runs before any intent is built, so a rejected address only sets the
    // message and is never handed to another app.
    if (!OfficialNavigationPolicy.isAllowedInExternalBrowser(url)) {
        pageError.value = "این آدرس قابل باز کردن نیست."
        return
    }
    try {
        // CATEGORY_BROWSABLE limits the match to activities that accept links. If none matches,
        // startActivity throws ActivityNotFoundException, which is caught below.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
    } catch (_: ActivityNotFoundException) {
        // Only this exception is caught, and its message goes into pageError, which the card above
        // displays.
        pageError.value = "مرورگری روی این دستگاه پیدا نشد."
    }
}
