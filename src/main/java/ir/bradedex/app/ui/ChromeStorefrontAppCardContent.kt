/*
 * Draws a bold heading and then one tappable row per BrowserTab, each showing the tab's label, its
 * description and an open icon. A tap goes to chromeStorefrontAppOpen, which stores the tab in
 * chosen and sets error when the route is invalid or no activity can open the address. The caller
 * owns both states and the Context.
 */
package ir.bradedex.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card body listing every storefront section; tapping a row opens that section.
@Composable
internal fun ColumnScope.ChromeStorefrontAppCardContent(
    chosen: MutableState<BrowserTab?>,
    error: MutableState<Boolean>,
    context: Context,
) {
    // The 18dp padding insets the whole list, and the 12dp spacing separates the heading from the
    // first row and each row from the next.
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "\u0648\u0631\u0648\u062f \u0628\u0647 \u0628\u062e\u0634\u200c\u0647\u0627\u06cc \u0641\u0631\u0648\u0634\u06af\u0627\u0647",
            color = SemakNavy,
            fontWeight = FontWeight.Bold,
        )
        // Rows follow the declaration order of BrowserTab.entries.
        for (tab in BrowserTab.entries) {
            // Background and clickable come before padding, so the rounded fill and the tap area
            // both include the 14dp inset.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SemakSurface, RoundedCornerShape(12.dp))
                    .clickable { chromeStorefrontAppOpen(context, chosen, error, tab) }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the texts all the width left over, which pushes the icon to the
                // row's end.
                Column(Modifier.weight(1f)) {
                    Text(tab.label, color = SemakNavy, fontWeight = FontWeight.SemiBold)
                    Text(tab.description, color = Color(0xFF56647F), fontSize = 11.sp)
                }
                // With a null contentDescription, accessibility services get only the row's label
                // and description texts.
                Icon(Icons.Default.OpenInNew, contentDescription = null, tint = SemakRed)
            }
        }
    }
}
