/*
 * Draws one shopping-cart line as a row: a product thumbnail, then the name and price, then plus,
 * minus and delete controls. ModernCartLineContent holds the line and the storefront view model,
 * and hands each button a small function object that forwards the tap to the model. The increment
 * passes the whole product, while decrement and delete pass only the product's path. The quantity
 * shown is read from line.quantity and is never changed here, so a new count appears only when the
 * caller recomposes this row with an updated line.
 */
package ir.bradedex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Implements ComposableContent for ColumnScope, so a caller can place this row inside its own
 * Column by calling Content() on its scope.
 */
internal class ModernCartLineContent(
    private val line: NativeCartLine,
    private val model: NativeStorefrontViewModel,
) : ComposableContent<ColumnScope> {

    @Composable
    override fun ColumnScope.Content() {

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The thumbnail slot has a fixed 95 dp size, so a row with a picture and a row
                // without one line up the same way.
                Box(
                    Modifier
                        .size(95.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Background),
                    contentAlignment = Alignment.Center
                ) {
                    // A null imageUrl shows a centred gift glyph instead, so AsyncImage is never
                    // given a null URL from this code.
                    if (line.product.imageUrl != null)
                        AsyncImage(
                            line.product.imageUrl,
                            line.product.name,
                            Modifier
                                .fillMaxSize()
                                .padding(8.dp),
                            contentScale = ContentScale.Fit
                        )
                    else Text("🎁", fontSize = 34.sp)
                }
                // The text column takes weight(1f), so it fills whatever width is left after the
                // 95 dp image and this 12 dp gap.
                Spacer(Modifier.width(12.dp))
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The name is capped at two lines with an ellipsis, so a long name cannot push
                    // the price or the controls out of the row.
                    Text(
                        line.product.name,
                        color = Ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // When priceLabel is null, a fixed Persian "price unknown" label is shown, so
                    // the price slot is never blank.
                    Text(
                        line.product.priceLabel ?: "قیمت نامشخص",
                        color = Hot,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each handler is remembered with model and line as keys. It is rebuilt
                        // only when a key changes; otherwise the same object is reused on each
                        // recomposition.
                        val increment = remember(model, line) { ModernCartIncrement(model, line) }
                        TinyAction(Icons.Default.Add, "افزایش", increment)
                        Text(
                            line.quantity.toString(),
                            Modifier.padding(horizontal = 12.dp),
                            color = Ink,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        val decrement = remember(model, line) { ModernCartDecrement(model, line) }
                        TinyAction(Icons.Default.Remove, "کاهش", decrement)
                        // The weighted spacer pushes the delete button to the far end of the row,
                        // away from the plus and minus buttons.
                        Spacer(Modifier.weight(1f))
                        val delete = remember(model, line) { ModernCartDelete(model, line) }
                        IconButton(onClick = delete) { Icon(Icons.Default.Delete, "حذف") }
                    }
                }
            }

    }
}

/** A piece of screen drawn in the scope T that its caller provides. */
internal interface ComposableContent<T> {
    @Composable
    fun T.Content()
}

/** One more of the line's product (up to 20). */
internal class ModernCartIncrement(private val model: NativeStorefrontViewModel, private val line: NativeCartLine) : () -> Unit {
    override fun invoke() = model.addToCart(line.product)
}

/** One less; the line goes at zero. */
internal class ModernCartDecrement(private val model: NativeStorefrontViewModel, private val line: NativeCartLine) : () -> Unit {
    override fun invoke() = model.changeQuantity(line.product.path, -1)
}

/**
 * Removes the whole line in one call, keyed by the product's path, whatever its current quantity.
 */
internal class ModernCartDelete(private val model: NativeStorefrontViewModel, private val line: NativeCartLine) : () -> Unit {
    override fun invoke() = model.removeFromCart(line.product.path)
}
