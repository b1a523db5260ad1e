package ir.bradedex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Ink   = Color(0xFF17213C)
private val Muted = Color(0xFF788298)
private val SoftBlue = Color(0xFFECF3FF)

// Shows a loading row while the catalog is first fetched, or an error card with a retry button.
@Composable
private fun ModernDataStatus(vm: NativeStorefrontViewModel) {
    // The spinner shows only before any catalog exists, so a refresh over loaded data keeps the
    // current content on screen; during that first load it also wins over a pending error.
    if (vm.loading && vm.catalog == null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(19.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text("در حال دریافت محصولات از سماک پلاس...", color = Muted, fontSize = 12.sp)
        }
    } else if (vm.error != null) {
        Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = SoftBlue)) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // This second read of vm.error cannot be smart-cast to non-null, so the empty
                // fallback keeps the Text argument a String.
                Text(vm.error ?: "", color = Ink, fontWeight = FontWeight.Medium)
                Text("تا اتصال داده واقعی، محصول ساختگی نشان داده نمی\u200cشود.", color = Muted, fontSize = 11.sp)
                OutlinedButton(onClick = vm::refresh, shape = CircleShape) { Text("تلاش دوباره") }
            }
        }
    }
}
