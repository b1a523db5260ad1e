package ir.bradedex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.bradedex.app.data.PublicProduct

private val Ink = Color(0xFF17213C)
private val Background = Color(0xFFF7F8FC)
private val Hot = Color(0xFFF42D5A)

/**
 * Card for one product; favorite state, cart button and badge all come from the view model and the
 * product's own fields.
 */
@Composable
private fun ModernProductCard(product: PublicProduct, vm: NativeStorefrontViewModel) {
    // Favorites are keyed by product.path, so the heart reflects and toggles that key, not the
    // name.
    val liked = vm.favorites.contains(product.path)
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = Color.White), elevation = CardDefaults.cardElevation(2.dp)) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(
                modifier = Modifier.fillMaxWidth().height(145.dp).clip(RoundedCornerShape(17.dp)).background(Background).clickable { vm.open(product) }
            ) {
                // A null imageUrl shows a centered emoji instead; Fit keeps the whole image
                // visible inside the 8dp inset.
                if (product.imageUrl != null) AsyncImage(
                    model = product.imageUrl,
                    contentDescription = product.name,
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    contentScale = ContentScale.Fit
                ) else Text("🎁", modifier = Modifier.align(Alignment.Center), fontSize = 42.sp)
                // Declared after the image so the Box draws it on top; its own clickable takes the
                // tap, so toggling a favorite does not also open the product.
                Surface(
                    modifier = Modifier.align(Alignment.TopStart).padding(7.dp).size(30.dp).clickable { vm.toggleFavorite(product.path) },
                    shape = CircleShape,
                    color = Color.White
                ) { Text(if (liked) "♥" else "♡", modifier = Modifier.fillMaxSize(), color = if (liked) Hot else Ink, textAlign = TextAlign.Center, fontWeight = FontWeight.Black) }
                // Exact string match: any other availability value, including null, shows no badge
                // and leaves the button below enabled.
                if (product.availability == "ناموجود") Surface(modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp), shape = CircleShape, color = Color(0xFFFFE8E9)) { Badge { Text("ناموجود") } }
            }
            // minLines = 2 gives every card the same title height, so cards in a row line up.
            Text(product.name, color = Ink, maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp, modifier = Modifier.clickable { vm.open(product) })
            Text(product.priceLabel ?: "قیمت نامشخص", color = Hot, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            Button(
                onClick = { vm.addToCart(product) },
                modifier = Modifier.fillMaxWidth().height(38.dp),
                enabled = product.availability != "ناموجود",
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Ink, disabledContainerColor = Color(0xFFE6E9EE)),
                contentPadding = PaddingValues(0.dp)
            ) {}
        }
    }
}
