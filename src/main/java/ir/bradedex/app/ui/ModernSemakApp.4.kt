package ir.bradedex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The FF alpha byte makes these colors fully opaque.
 */
private val Ink = Color(0xFF17213C)

private val Muted = Color(0xFF788298)

private val SoftBlue = Color(0xFFECF3FF)

// Placeholder screen: an icon in a rounded tile, a title, a message and an action button.
@Composable
private fun EmptyState(icon: String, title: String, message: String, button: String, action: () -> Unit) {
    // fillMaxWidth makes centering relative to the parent's width rather than the widest child.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 55.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Clip must come before background so the fill takes the 30.dp rounded shape; the reverse
        // order paints a square tile.
        Box(
            Modifier
                .size(98.dp)
                .clip(RoundedCornerShape(30.dp))
                .background(SoftBlue),
            contentAlignment = Alignment.Center
        ) { Text(icon, fontSize = 45.sp) }

        Text(title, color = Ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        // Centered so each wrapped line of a long message sits under the title.
        Text(message, color = Muted, fontSize = 12.sp, textAlign = TextAlign.Center)
        Button(onClick = action, shape = CircleShape) { Text(button) }
    }
}
