package ir.bradedex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ir.bradedex.app.auth.CustomerAuthViewModel

private val Ink = Color(0xFF17213C)
private val Muted = Color(0xFF788298)
private val Hot = Color(0xFFF42D5A)

/**
 * emph makes the label bold Ink and the value Hot; the value is always bold.
 */
@Composable
private fun SummaryRow(label: String, value: String, emph: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all width the value doesn't need, so the value sits at the
        // row's end despite Arrangement.Start.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (emph) Ink else Muted,
            fontSize = 13.sp,
            fontWeight = if (emph) FontWeight.Bold else FontWeight.Normal,
        )
        Text(
            text = value,
            color = if (emph) Hot else Ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Shows only the account panel, passing both view models straight through.
 */
@Composable
private fun ModernProfile(vm: NativeStorefrontViewModel, auth: CustomerAuthViewModel) {
    NativeCustomerAccountPanel(vm, auth)
}
