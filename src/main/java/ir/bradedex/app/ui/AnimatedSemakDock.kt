/*
 * Builds a floating bottom tab bar and the vector icons drawn inside it. AnimatedSemakDock splits
 * its measured width into equal slots, one per tab except Search. A gradient pill springs
 * horizontally to the selected slot while each slot's icon springs between two scales. Taps report
 * the tapped tab through onSelect, and the caller passes the new selection back in as selected.
 * Icons come from drawSemakIcon, which paints each tab's picture with the gloss gradient helper.
 */
package ir.bradedex.app.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless about selection: it only animates toward the selected value it is given, so the bar
 * changes only after the caller updates selected from onSelect. When cartCount is above zero, the
 * Cart slot shows a small badge.
 */
@Composable
internal fun AnimatedSemakDock(selected: NativeTab, cartCount: Int, onSelect: (NativeTab) -> Unit) {
    // Search is dropped here, so it never gets a slot even though drawSemakIcon has a drawing for
    // it.
    val items = NativeTab.entries.filter { it != NativeTab.Search }
    Surface(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 3.dp)
            .shadow(8.dp, RoundedCornerShape(25.dp)),
        shape = RoundedCornerShape(25.dp),
        color = Color(0xFFFFFBFF),
        tonalElevation = 0.dp,
    ) {
        // BoxWithConstraints supplies maxWidth, the width left after the Surface's horizontal
        // padding, and the slot math below depends on it.
        BoxWithConstraints(Modifier.height(58.dp).fillMaxWidth()) {
            // For example, 360dp with five items gives 72dp per slot. The pill and every Column
            // use this same width, so they line up.
            val iconSlotWidth = maxWidth / items.size
            // If selected is not among items, for instance Search, indexOf returns -1 and the pill
            // rests on the first slot instead of going off-screen.
            val selectedIndex = items.indexOf(selected).coerceAtLeast(0)
            // The offset is slot width times index. With 72dp slots and index 2, the pill springs
            // to 144dp, and the low stiffness plus bouncy damping makes it overshoot slightly.
            val indicatorX by animateDpAsState(
                targetValue = iconSlotWidth * selectedIndex,
                animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
                label = "semak_active_slide",
            )
            // Declared before the Row, so it is drawn underneath the icons and labels.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = indicatorX)
                    .width(iconSlotWidth)
                    .height(54.dp)
                    .padding(3.dp)
                    .shadow(8.dp, RoundedCornerShape(27.dp))
                    .clip(RoundedCornerShape(27.dp))
                    .background(
                        Brush.linearGradient(
                            listOf(Color(0xFFFFBAE7), Color(0xFFFF69C2), Color(0xFFEF2A84)),
                        ),
                    ),
            )
            // Each child is exactly iconSlotWidth wide and together they fill maxWidth, so
            // SpaceEvenly has no leftover gap to add. Each slot's x position therefore equals the
            // pill offset for its index.
            Row(
                Modifier.fillMaxWidth().fillMaxHeight(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                items.forEach { tab ->
                    val active = tab == selected
                    // The selected icon grows to 1.12 and the others shrink to 0.95. The scale
                    // modifier changes only drawing, so slot layout never shifts.
                    val scale by animateFloatAsState(if (active) 1.12f else 0.95f, spring(dampingRatio = Spring.DampingRatioMediumBouncy), label = "semak_icon_scale")
                    // Keeps one click lambda per tab across recompositions and rebuilds it only
                    // when onSelect or tab changes.
                    val onClick = remember(onSelect, tab) { { onSelect(tab) } }
                    Column(
                        Modifier
                            .width(iconSlotWidth)
                            .fillMaxHeight()
                            .clickable(role = Role.Tab, onClick = onClick)
                            .padding(vertical = 3.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // The draw block depends only on tab, so it is cached and rebuilt only
                            // if the slot's tab changes.
                            val drawIcon: DrawScope.() -> Unit = remember(tab) {
                                {
                                    drawSemakIcon(tab)
                                }
                            }
                            Canvas(Modifier.size(26.dp).scale(scale), drawIcon)
                            // A count of zero or below hides the badge entirely.
                            if (tab == NativeTab.Cart && cartCount > 0) {
                                Box(Modifier.align(Alignment.TopStart).offset(y = (-5).dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFBE194D)).padding(horizontal = 5.dp, vertical = 1.dp)) {
                                    // Counts above 99 are shown as 99, for example 150 becomes
                                    // "99", so the badge keeps a bounded width.
                                    Text(cartCount.coerceAtMost(99).toString(), color = Color.White, fontSize = 9.sp)
                                }
                            }
                        }
                        Spacer(Modifier.height(2.dp))
                        // Label colour switches to white on the selected slot so it stays readable
                        // over the pink pill. maxLines = 1 keeps the row height fixed.
                        Text(tab.title, color = if (active) Color.White else Color(0xFF1A2542), fontSize = 9.sp, fontWeight = if (active) FontWeight.ExtraBold else FontWeight.SemiBold, maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * The gradient runs from (0,0) to (100,100). When called inside drawSemakIcon's scale transform,
 * those points map to the canvas corners, so the shading spans the whole icon diagonally.
 */
private fun gloss(light: Color, dark: Color) = Brush.linearGradient(listOf(light, dark), Offset.Zero, Offset(100f, 100f))

/**
 * Draws one tab's picture. Within each branch, shapes paint in call order, so earlier translucent
 * shapes act as shadows and later ones as highlights.
 */
internal fun DrawScope.drawSemakIcon(tab: NativeTab) {
    // Icons are designed on a 100x100 grid and scaled to the canvas size.
    withTransform({ scale(size.width / 100f, size.height / 100f, Offset.Zero) }) {
        when (tab) {
            NativeTab.Home -> {
                // A translucent rounded bar drawn first, so the house body covers its top and only
                // a shadow strip shows below.
                drawRoundRect(Color(0x240E1546), Offset(22f, 80f), Size(61f, 10f), CornerRadius(8f))
                drawRoundRect(gloss(Color.White, Color(0xFFFFBFE5)), Offset(22f, 43f), Size(58f, 44f), CornerRadius(10f))
                drawPath(Path().apply { moveTo(5f, 49f); lineTo(49f, 11f); quadraticTo(53f, 8f, 57f, 13f); lineTo(95f, 49f); quadraticTo(99f, 57f, 89f, 56f); lineTo(50f, 30f); lineTo(11f, 56f); close() }, gloss(Color(0xFFFFAD8F), Color(0xFFE92B83)))
                drawRoundRect(gloss(Color(0xFFFFB6D9), Color(0xFFEF2B85)), Offset(42f, 62f), Size(20f, 25f), CornerRadius(7f))
                drawRoundRect(gloss(Color(0xFFFFFFC2), Color(0xFFFFA928)), Offset(68f, 58f), Size(9f, 11f), CornerRadius(3f))
                drawLine(Color.White.copy(alpha = .7f), Offset(25f, 44f), Offset(49f, 23f), 4f, StrokeCap.Round)
            }
            NativeTab.Categories -> {
                val tiles = listOf(Color(0xFF9AD7FF) to Color(0xFF397EF0), Color(0xFFFFA3D8) to Color(0xFFF12B9B), Color(0xFFC1A0FF) to Color(0xFF7747E1), Color(0xFFFFFFBF) to Color(0xFFFFB20B))
                // index % 2 picks the column and index / 2 the row. Index 3 lands at x = 9 + 43 =
                // 52 and y = 8 + 43 = 51, giving a 2×2 grid.
                repeat(4) { index ->
                    val x = 9f + (index % 2) * 43f; val y = 8f + (index / 2) * 43f
                    // A shadow shifted by (2, 5), painted before its tile so only the lower-right
                    // edge remains visible.
                    drawRoundRect(Color(0x200E1544), Offset(x + 2f, y + 5f), Size(36f, 35f), CornerRadius(9f))
                    drawRoundRect(gloss(tiles[index].first, tiles[index].second), Offset(x, y), Size(36f, 35f), CornerRadius(9f))
                    drawRoundRect(Color.White.copy(alpha = .45f), Offset(x + 5f, y + 4f), Size(25f, 5f), CornerRadius(3f))
                }
            }
            NativeTab.Contact -> {
                drawRoundRect(Color(0x24172A6D), Offset(14f, 18f), Size(74f, 64f), CornerRadius(23f))
                drawRoundRect(gloss(Color(0xFF80E0FF), Color(0xFF3972DB)), Offset(11f, 10f), Size(75f, 64f), CornerRadius(22f))
                drawPath(Path().apply { moveTo(24f, 67f); lineTo(19f, 88f); lineTo(43f, 69f); close() }, Color(0xFF3F80D8))
                drawLine(Color.White.copy(alpha = .7f), Offset(24f, 20f), Offset(62f, 20f), 4f, StrokeCap.Round)
                // The same path is stroked twice, 13 wide in dark then 9 wide in white, which
                // leaves a dark outline about 2 units thick on each side.
                drawPath(Path().apply { moveTo(35f, 32f); quadraticTo(28f, 38f, 41f, 53f); quadraticTo(52f, 67f, 62f, 56f) }, Color(0xFF153D87), style = Stroke(13f, cap = StrokeCap.Round))
                drawPath(Path().apply { moveTo(35f, 32f); quadraticTo(28f, 38f, 41f, 53f); quadraticTo(52f, 67f, 62f, 56f) }, Color.White, style = Stroke(9f, cap = StrokeCap.Round))
                drawCircle(Color(0xFFEEF8FF), 5f, Offset(34f, 31f)); drawCircle(Color(0xFFEEF8FF), 5f, Offset(63f, 55f))
            }
            NativeTab.Search -> {
                // A wider dark line under the 13-wide gradient line outlines the handle, mirroring
                // the two-pass stroke used for Contact.
                drawLine(Color(0xFF5326A3), Offset(62f, 62f), Offset(91f, 91f), 19f, StrokeCap.Round)
                drawLine(gloss(Color(0xFFDB8AFF), Color(0xFF863CDD)), Offset(64f, 64f), Offset(88f, 88f), 13f, StrokeCap.Round)
                drawCircle(Color(0xFFDDE5FF), 24f, Offset(42f, 41f))
                // The stroke is centred on radius 27, so the 13-wide ring spans roughly radius
                // 20.5 to 33.5 and overlaps the edge of the radius-24 fill.
                drawCircle(gloss(Color(0xFFD7A7FF), Color(0xFF6736CE)), 27f, Offset(42f, 41f), style = Stroke(13f))
                drawLine(Color.White.copy(alpha = .85f), Offset(27f, 30f), Offset(35f, 23f), 5f, StrokeCap.Round)
            }
            NativeTab.Cart -> {
                drawLine(Color(0xFFAA2B79), Offset(7f, 20f), Offset(21f, 25f), 7f, StrokeCap.Round)
                drawRoundRect(gloss(Color(0xFF93D9FF), Color(0xFF4A8DF2)), Offset(29f, 14f), Size(18f, 23f), CornerRadius(4f))
                drawRoundRect(gloss(Color(0xFFFFFF98), Color(0xFFFFAA1D)), Offset(47f, 10f), Size(20f, 26f), CornerRadius(4f))
                drawPath(Path().apply { moveTo(19f, 32f); lineTo(88f, 32f); lineTo(78f, 70f); quadraticTo(76f, 74f, 72f, 74f); lineTo(30f, 74f); close() }, gloss(Color(0xFFFFA5D7), Color(0xFFF02694)))
                drawLine(Color.White.copy(alpha = .58f), Offset(28f, 38f), Offset(77f, 38f), 3f, StrokeCap.Round)
                // Each wheel is a darker radius-8 disc with a lighter radius-6 disc one unit
                // higher, giving a rim shaded at the bottom.
                listOf(35f, 73f).forEach { x -> drawCircle(Color(0xFFBA5072), 8f, Offset(x, 83f)); drawCircle(gloss(Color(0xFFFFF89A), Color(0xFFFFB522)), 6f, Offset(x, 82f)) }
            }
            NativeTab.Account -> {
                // A slightly larger translucent circle, offset down and right, sits under the head
                // as its shadow.
                drawCircle(Color(0x25142460), 21f, Offset(51f, 34f)); drawCircle(gloss(Color(0xFFA9DCFF), Color(0xFF3680ED)), 19f, Offset(50f, 30f))
                drawPath(Path().apply { moveTo(15f, 89f); quadraticTo(12f, 58f, 50f, 56f); quadraticTo(88f, 58f, 85f, 89f); close() }, gloss(Color(0xFF9AD9FF), Color(0xFF396AE6)))
                drawLine(Color.White.copy(alpha = .6f), Offset(35f, 21f), Offset(43f, 15f), 5f, StrokeCap.Round)
            }
        }
    }
}
