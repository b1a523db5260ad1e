package ir.bradedex.app.ui

import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

internal val Ink = Color(0xFF17213C)
internal val Hot = Color(0xFFF42D5A)

@Composable
fun ModernHome(vm: NativeStorefrontViewModel) {
    val banners = vm.catalog?.banners.orEmpty()
    val pagerState = rememberPagerState(pageCount = { banners.size })
    val uriHandler = LocalUriHandler.current
    // Auto-advances the banner slider every 4.5 seconds while there is more than one banner.
    LaunchedEffect(banners, pagerState.settledPage) {
        // With zero or one banner there is nothing to rotate, and this also keeps the modulo below
        // from dividing by zero.
        if (banners.size <= 1) return@LaunchedEffect
        while (true) {
            delay(4500)
            if (!pagerState.isScrollInProgress) {
                // Wraps from the last banner to the first, e.g. with 3 banners page 2 goes to 0.
                val next = (pagerState.settledPage + 1) % banners.size
                pagerState.animateScrollToPage(next, animationSpec = tween(durationMillis = 500))
            }
        }
    }
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        item { AppLogoHeader(vm) }
        item { BannerSlider(banners, pagerState, uriHandler) }
        item { MenuScroller(vm) }
        item { ProductFilterSummary(vm) }
        item { SearchBar(vm) }
        val products = vm.catalog?.products.orEmpty().take(vm.visibleCount)
        // Two products per row; an odd count leaves one in the last row.
        items(products.chunked(2)) { row -> ProductRow(row, vm) }
        // Shown only while the catalog holds more products than are displayed.
        if ((vm.catalog?.products?.size ?: 0) > vm.visibleCount) item { LoadMoreButton(vm) }
        item { ContactButtons(vm) }
        item { ModernFooter() }
    }
}


@Composable
fun SectionTitle(text: String, link: String? = null, action: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(text, modifier = Modifier.weight(1f), color = Ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        // The link appears only when both its text and its action are given.
        if (link != null && action != null) Text(
            link + "  \u2039", modifier = Modifier.clickable(onClick = action).padding(4.dp), color = Hot, fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
