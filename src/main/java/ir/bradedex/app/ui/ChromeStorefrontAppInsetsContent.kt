/*
 * Lays out a storefront screen inside the insets it is given, as a centered column of heading
 * texts, an error line, a card and a full-width button. The chosen and error MutableState objects
 * and the context are shared with the card content and with the button's call to
 * chromeStorefrontAppOpen, so any write those callees make to error recomposes this screen.
 */
package ir.bradedex.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class ChromeStorefrontAppInsetsContent(
    private val chosen: MutableState<BrowserTab?>,
    private val error: MutableState<Boolean>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(insets: PaddingValues) {
        // padding(insets) comes before background, so the inset area stays unpainted; the second
        // padding then indents the content 18dp inside the painted area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(insets)
                .background(SemakSurface)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(16.dp))
            Text("🧸", fontSize = 56.sp)
            Text("فروشگاه سماک پلاس", color = SemakNavy, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineSmall)
            Text("اطلاعات محصولات، قیمت و موجودی مستقیماً از وب‌سایت رسمی نمایش داده می‌شوند.", color = Color(0xFF52627A), textAlign = TextAlign.Center)
            // Reading error.value here subscribes this composition to that state, so the line
            // appears or disappears each time error changes.
            if (error.value) Text("مرورگر امن روی این دستگاه قابل باز کردن نیست.", color = SemakRed, textAlign = TextAlign.Center)
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(2.dp),
            ) { ChromeStorefrontAppCardContent(chosen, error, context) }
            // remember is keyed on the state objects and context, not on their values, so the same
            // click lambda survives recompositions caused by value changes; each click opens
            // BrowserTab.Home.
            Button(
                onClick = remember(chosen, error, context) { { chromeStorefrontAppOpen(context, chosen, error, BrowserTab.Home) } },
                modifier = Modifier.fillMaxWidth(),
            ) { ChromeStorefrontAppButtonContent() }
            Text("برای سازگاری با سایت فعال، نسخه آزمایشی از Chrome استفاده می‌کند. هیچ تغییری روی سرور یا اطلاعات فروشگاه انجام نشده است.", color = Color.Gray, fontSize = 11.sp, textAlign = TextAlign.Center)
        }
    }
}
