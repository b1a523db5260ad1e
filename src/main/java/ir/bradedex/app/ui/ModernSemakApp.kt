/*
 * Draws a right-to-left toy-shop storefront in Jetpack Compose. Every screen reads from a
 * NativeStorefrontViewModel and reports taps back to it through calls such as select, open,
 * addToCart, selectCategory and openCheckout. ModernSemakApp wraps a Scaffold holding the top bar
 * and the dock. ModernSemakAppContent then picks one screen from the view-model's flags in a fixed
 * priority: checkout, then the open product, then search, then the current tab. The back handler
 * and the top bar's back arrow close these layers in the same order, and product lists are cut
 * into rows of two by chunked(2), with a one-item row padded by a spacer.
 */
package ir.bradedex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.bradedex.app.auth.CustomerAuthViewModel
import ir.bradedex.app.data.OfficialCategoryIcons
import ir.bradedex.app.data.PublicBanner
import ir.bradedex.app.data.PublicCategory
import ir.bradedex.app.data.PublicProduct
import java.net.URI
import kotlinx.coroutines.delay

/**
 * The shared palette is internal, so any file in the module can use it. Ink is the main text and
 * button colour, Muted the secondary text, and Hot marks prices, errors and liked hearts.
 */
internal val Ink = Color(0xFF17213C)

internal val Muted = Color(0xFF788298)

internal val Background = Color(0xFFF7F8FC)

internal val Hot = Color(0xFFF42D5A)

internal val Violet = Color(0xFF7967F7)

internal val SoftPink = Color(0xFFFFEAF0)

/**
 * SoftBlue fills the tiles behind category badges, banners and empty-state icons, and the info
 * cards.
 */
internal val SoftBlue = Color(0xFFECF3FF)

/**
 * Mint colours only the in-stock badge in ProductDetailsBadge.
 */
internal val Mint = Color(0xFF29AE8E)

internal val Outline = Color(0xFFECEEF4)

@Composable
fun ModernSemakApp(vm: NativeStorefrontViewModel, auth: CustomerAuthViewModel) {
    // The back handler is enabled only while one of these layers is open. Otherwise system back
    // goes on to the next registered handler, such as the activity's default.
    val immersiveFlow = vm.checkoutVisible || vm.chosenProduct != null || vm.searchVisible
    BackHandler(enabled = immersiveFlow) {
        // Each press closes one layer, in the same order the content uses: checkout before
        // product, product before search. The last case is reached only while search is visible,
        // and it selects the home tab.
        when {
            vm.checkoutVisible -> vm.closeCheckout()
            vm.chosenProduct != null -> vm.closeProduct()
            else -> vm.select(NativeTab.Home)
        }
    }
    // Forces right-to-left layout for the whole tree whatever the device locale, so Start means
    // the right edge and Row children run from right to left.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // The Scaffold hands its inner padding to the content so it clears the top bar and the
        // dock. The dock gets the current tab, the cart count and vm::select as its tab callback.
        Scaffold(
            containerColor = Background,
            topBar = { ModernTopBar(vm) },
            bottomBar = { AnimatedSemakDock(vm.tab, vm.cartCount(), vm::select) },
            content = { innerPadding ->
                ModernSemakAppContent(
                    vm = vm,
                    auth = auth,
                    padding = innerPadding,
                )
            },
        )
    }
}

@Composable
private fun ModernProductCard(product: PublicProduct, vm: NativeStorefrontViewModel) {
    // Recomputed on each recomposition from the favorites collection keyed by product path, so the
    // heart follows toggleFavorite without any local state.
    val liked = vm.favorites.contains(product.path)
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = Color.White), elevation = CardDefaults.cardElevation(2.dp)) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A tap on the image area opens the product. The heart inside it has its own
            // clickable, so a tap on the heart toggles the favorite instead of opening the
            // product.
            Box(
                modifier = Modifier.fillMaxWidth().height(145.dp).clip(RoundedCornerShape(17.dp)).background(Background).clickable { vm.open(product) }
            ) {
                // With no image URL a gift emoji fills the tile, so every card keeps the same 145
                // dp image height.
                if (product.imageUrl != null) AsyncImage(
                    model = product.imageUrl,
                    contentDescription = product.name,
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    contentScale = ContentScale.Fit
                ) else Text("🎁", modifier = Modifier.align(Alignment.Center), fontSize = 42.sp)
                // TopStart is the top-right corner under the forced RTL layout.
                Surface(
                    modifier = Modifier.align(Alignment.TopStart).padding(7.dp).size(30.dp).clickable { vm.toggleFavorite(product.path) },
                    shape = CircleShape,
                    color = Color.White
                ) { Text(if (liked) "♥" else "♡", modifier = Modifier.fillMaxSize(), color = if (liked) Hot else Ink, textAlign = TextAlign.Center, fontWeight = FontWeight.Black) }
                // The badge appears only for the exact availability value ناموجود. Any other
                // value, including null, shows no badge.
                if (product.availability == "ناموجود") Surface(modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp), shape = CircleShape, color = Color(0xFFFFE8E9)) { Badge { Text("ناموجود") } }
            }
            // Setting minLines and maxLines both to 2 gives every name two lines, so cards side by
            // side line up even when one name is short. The name is also a second tap target for
            // opening the product.
            Text(product.name, color = Ink, maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp, modifier = Modifier.clickable { vm.open(product) })
            // A null price label shows a fixed fallback text instead.
            Text(product.priceLabel ?: "قیمت نامشخص", color = Hot, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            // Disabled by the same exact ناموجود check as the badge, so a product with null or any
            // other availability can still be added.
            Button(
                onClick = { vm.addToCart(product) },
                modifier = Modifier.fillMaxWidth().height(38.dp),
                enabled = product.availability != "ناموجود",
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Ink, disabledContainerColor = Color(0xFFE6E9EE)),
                contentPadding = PaddingValues(0.dp)
            ) { Text("افزودن به سبد", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

@Composable
private fun SummaryRow(label: String, value: String, emph: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes weight 1 and so all spare width, which pushes the value to the row's end
        // (the left edge in RTL). With emph, the label turns bold Ink and the value turns Hot.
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

@Composable
private fun ModernProfile(vm: NativeStorefrontViewModel, auth: CustomerAuthViewModel) {
    // The account tab only forwards to NativeCustomerAccountPanel with both view-models.
    NativeCustomerAccountPanel(vm, auth)
}

// Placeholder screen: an icon in a rounded tile, a title, a message and an action button.
@Composable
private fun EmptyState(icon: String, title: String, message: String, button: String, action: () -> Unit) {
    // Used as a LazyColumn item, so it centres within the list width rather than the screen
    // height.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 55.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(
            Modifier
                .size(98.dp)
                .clip(RoundedCornerShape(30.dp))
                .background(SoftBlue),
            contentAlignment = Alignment.Center
        ) { Text(icon, fontSize = 45.sp) }

        Text(title, color = Ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Text(message, color = Muted, fontSize = 12.sp, textAlign = TextAlign.Center)
        // The button only runs action. ModernCartEmpty, for example, passes a lambda that sends
        // the user to the home tab.
        Button(onClick = action, shape = CircleShape) { Text(button) }
    }
}

// Top bar: navigation button, logo, refresh button and cart with an item-count badge.
@Composable
internal fun ModernTopBar(vm: NativeStorefrontViewModel) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The back arrow shows only for checkout or an open product, not for search. Its press
        // closes checkout before the product, matching the back handler.
        if (vm.checkoutVisible || vm.chosenProduct != null) {
            IconButton(onClick = { if (vm.checkoutVisible) vm.closeCheckout() else vm.closeProduct() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
        }
        // The logo takes weight 1, so the icon buttons keep their size and the logo fills the rest
        // of the row.
        OfficialSemakLogo(modifier = Modifier.weight(1f).height(44.dp))
        // Refresh stays available on every screen, including checkout.
        IconButton(onClick = { vm.refresh() }) { Icon(Icons.Filled.Refresh, contentDescription = null) }
        // The cart shortcut is hidden during checkout. Tapping it selects the cart tab.
        if (!vm.checkoutVisible) {
            Box(
                modifier = Modifier.size(42.dp).clip(CircleShape).background(Background).clickable { vm.select(NativeTab.Cart) },
                contentAlignment = Alignment.Center
            ) {
                // The badge appears only when cartCount() is above zero. cartCount() is called
                // again for the text.
                BadgedBox(badge = {
                    if (vm.cartCount() > 0) Badge { Text(vm.cartCount().toString()) }
                }) { Icon(Icons.Filled.ShoppingCart, contentDescription = null) }
            }
        }
    }
}

@Composable
fun ModernHome(vm: NativeStorefrontViewModel) {
    // A null catalog gives an empty banner list, so the pager has zero pages and BannerSlider
    // draws nothing.
    val banners = vm.catalog?.banners.orEmpty()
    val pagerState = rememberPagerState(pageCount = { banners.size })
    val uriHandler = LocalUriHandler.current
    // Auto-advances the banner slider every 4.5 seconds while there is more than one banner.
    LaunchedEffect(banners, pagerState.settledPage) {
        // With zero or one banner there is nothing to rotate, and returning here avoids a modulo
        // by zero below.
        if (banners.size <= 1) return@LaunchedEffect
        while (true) {
            delay(4500)
            // A tick that lands during a user drag is skipped rather than fighting the gesture.
            // The loop then waits another 4.5 s, unless the drag's settle restarts it first.
            if (!pagerState.isScrollInProgress) {
                // Wraps back to the first banner: with 3 banners and settledPage 2, (2 + 1) % 3 =
                // 0.
                val next = (pagerState.settledPage + 1) % banners.size
                pagerState.animateScrollToPage(next, animationSpec = tween(durationMillis = 500))
            }
        }
    }
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // Home is one lazy list in a fixed order: header, banners, category strip, status and
        // title, search field, product rows, load-more, contact and footer.
        item { AppLogoHeader(vm) }
        item { BannerSlider(banners, pagerState, uriHandler) }
        item { MenuScroller(vm) }
        item { ProductFilterSummary(vm) }
        // isHome = true makes typing here open the search screen.
        item { SearchField(vm, isHome = true) }
        // Only the first visibleCount products are laid out. With 25 products and visibleCount 20,
        // the 20 cards form 10 rows of two.
        val products = vm.catalog?.products.orEmpty().take(vm.visibleCount)
        items(products.chunked(2)) { row -> ProductRow(row, vm) }
        // The button appears only while the catalog holds more products than are shown. In the
        // example 25 > 20, so it shows, and it disappears once visibleCount reaches the product
        // count.
        if ((vm.catalog?.products?.size ?: 0) > vm.visibleCount) item { LoadMoreButton(vm) }
        item { ContactButtons(vm) }
        item { ModernFooter() }
    }
}

@Composable
fun SectionTitle(text: String, link: String? = null, action: (() -> Unit)? = null) {
    // The title takes weight 1, so the link sits at the row's end.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(text, modifier = Modifier.weight(1f), color = Ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        // The link shows only when both the link text and the action are given. A single
        // left-pointing angle mark is appended after two spaces.
        if (link != null && action != null) Text(
            link + "  \u2039", modifier = Modifier.clickable(onClick = action).padding(4.dp), color = Hot, fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// Picks an emoji for a category by looking for keywords in its name.
private fun categoryEmoji(name: String): String = when {
    "لگو" in name || "ساختنی" in name -> "🧱"
    "ماشین" in name || "خودرو" in name -> "🚗"
    "عروسک" in name -> "🧸"
    "فکری" in name || "پازل" in name -> "🧩"
    "آرایشی" in name -> "🎀"
    "نوزاد" in name -> "🍼"
    "کنترل" in name -> "🚁"
    "آب" in name || "حمام" in name -> "💦"
    "ورزش" in name -> "⚽"
    else -> "🎁"
}

@Composable
fun CategoryBubble(category: PublicCategory, action: () -> Unit) {
    // The fixed 89 dp width makes names wrap to at most two centred lines, so bubbles side by side
    // line up.
    Column(
        modifier = Modifier
            .width(89.dp)
            .clickable(onClick = action),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The badge picks between the category image and an emoji fallback.
        OfficialCategoryBadge(category = category, modifier = Modifier.size(76.dp))
        Spacer(Modifier.height(6.dp))
        Text(
            text = category.name,
            color = Ink,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            lineHeight = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}

@Composable
fun SearchField(vm: NativeStorefrontViewModel, isHome: Boolean = false) {
    // The field writes straight into vm.search, so every screen reading it updates on each
    // keystroke. With isHome, each keystroke also calls openSearch; the search screen's own field
    // passes false. The clear button sets vm.search = "" directly, not through onValueChange, so
    // clearing never calls openSearch.
    OutlinedTextField(
        value = vm.search,
        onValueChange = {
            vm.search = it
            if (isHome) vm.openSearch()
        },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("نام اسباب‌بازی را جستجو کنید...") },
        leadingIcon = { Icon(Icons.Default.Search, null) },
        trailingIcon = {
            if (vm.search.isNotBlank()) IconButton(onClick = { vm.search = "" }) { Icon(Icons.Default.Close, "پاک کردن") }
        },
        singleLine = true,
        shape = RoundedCornerShape(20.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Violet,
            unfocusedBorderColor = Outline,
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White
        )
    )
}

@Composable
internal fun OfficialCategoryBadge(
    category: PublicCategory,
    modifier: Modifier = Modifier
) {
    // The URL is read once into a local, which is also the key of the failure flag below.
    val imageUrl = category.imageUrl
    // Reset the failure flag whenever the image URL changes
    var imageFailed by remember(imageUrl) { mutableStateOf(false) }
    // A clipped SoftBlue tile sits behind both the image and the fallback, so a missing or failed
    // image keeps the same shape.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(SoftBlue),
        contentAlignment = Alignment.Center
    ) {
        // The emoji fallback covers three cases: no URL, an earlier load error for this URL, or a
        // URL that OfficialCategoryIcons.isGenericPlaceholder accepts.
        if (imageUrl == null || imageFailed || OfficialCategoryIcons.isGenericPlaceholder(imageUrl)) {
            Text(OfficialCategoryIcons.fallback(category), fontSize = 32.sp)
        } else {
            // onError sets the flag, and the recomposition that follows swaps the image for the
            // emoji. The flag is remembered per URL, so a new URL gets a fresh load attempt.
            AsyncImage(
                model = imageUrl,
                contentDescription = category.name,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(5.dp),
                onError = { imageFailed = true },
                contentScale = ContentScale.Fit
            )
        }
    }
}

@Composable
private fun ModernCategories(vm: NativeStorefrontViewModel) {
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The header and the footer frame both modes of the tab.
        item { ModernCategoriesHeader(vm) }

        // With a category chosen, the list shows vm.categoryProducts two per row. Loading, error
        // and empty notices come from the subheader.
        if (vm.activeCategory != null) {
            item { ModernCategoriesSubheader(vm) }

            val categoryRows = vm.categoryProducts.chunked(2)
            items(
                count = categoryRows.size
            ) { index ->
                ModernCategoriesRow(categoryRows[index], vm)
            }
        } else {
            // Without a chosen category, the full grid shows. distinctBy keeps the first category
            // of each name, so two entries with the same name give one bubble.
            val categories = (vm.catalog?.categories.orEmpty()).distinctBy { it.name }
            val rows = categories.chunked(2)
            items(
                count = rows.size
            ) { index ->
                ModernCategoriesRow(rows[index], vm)
            }
        }
        item { ModernCategoriesFooter(vm) }
    }
}

@Composable
private fun ModernSearch(vm: NativeStorefrontViewModel) {
    // A blank search keeps every product. Otherwise the trimmed text is matched as a
    // case-insensitive substring of the name, so "  car " finds "Race Car". The filter reruns on
    // each recomposition.
    val result = vm.catalog?.products.orEmpty().filter {
        vm.search.isBlank() || it.name.contains(vm.search.trim(), ignoreCase = true)
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The list items are built by the LazyListScope extension below.
        modernSearchItems(result, vm)
    }
}

/**
 * Renders the search screen as list items: products two per row, a count bar and a cart button.
 */
private fun LazyListScope.modernSearchItems(result: List<PublicProduct>, vm: NativeStorefrontViewModel) {
    // A centred heading sits above the result rows.
    item { Text("نتایج زنده فروشگاه نمونه", color = Color(0xFF7B8798), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Black, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center) }
    // Two products per row
    items(result.chunked(2)) { row -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) { row.forEach { Box(Modifier.weight(1f)) { ModernProductCard(it, vm) } }; if (row.size == 1) Spacer(Modifier.weight(1f)) } }
    // The count bar counts all matches, so it reads 0 when nothing matches and no rows appear
    // above it.
    item { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth().background(SemakSurface,RoundedCornerShape(18.dp)).padding(14.dp)) { OfficialSemakLogo(Modifier.size(42.dp)); Text("${result.size} محصول", color = Color(0xFF6B7687), fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)); ModernChip("بهترین قیمت", selected = true, color = SemakYellow) {} } }
    // The bottom button leads to the cart tab.
    item { Button({ vm.select(NativeTab.Cart) }, Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(18.dp), colors = ButtonDefaults.buttonColors(Ink, Color.White)) { Icon(Icons.Rounded.ShoppingCart, null); Spacer(Modifier.width(10.dp)); Text("مشاهده سبد خرید", fontWeight = FontWeight.Black) } }
}

@Composable
internal fun ProductDetails(product: PublicProduct, vm: NativeStorefrontViewModel) {
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        contentPadding = PaddingValues(16.dp),
    ) {
        // The image area has a fixed 245 dp height, and NativeProductImage shows an emoji when the
        // product has no image URL.
        item { NativeProductImage(product.imageUrl, Modifier
            .fillMaxWidth()
            .height(245.dp)
            .clip(RoundedCornerShape(32.dp))
            .background(SemakSurface)) }
        item { Text(product.name, color = Ink, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black) }
        // Details and the add-to-cart button come from their own composables, in this order under
        // the name.
        item { ProductDetailsCard(product) }
        item { ProductDetailsCartButton(product, vm) }
        item { Text("در سبد خرید همین اسم، قیمت برای خرید حقیقی حفظ می‌شود.") }
    }
}

@Composable
internal fun ModernCart(vm: NativeStorefrontViewModel) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp), contentPadding = PaddingValues(16.dp)) {
        item { Text("سبد خرید فروشگاه نمونه", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black) }
        item { ModernTrustRow(vm) }
        // An empty cart replaces the lines and the summary with one empty state. The trust row and
        // the delivery card show either way.
        if (vm.cart.isEmpty()) item { ModernCartEmpty(vm) } else {
            // Each line is keyed by product path, so Compose keeps per-line state as entries
            // change. Paths must be unique within the cart, since LazyColumn rejects duplicate
            // keys.
            items(vm.cart.toList(), key = { it.product.path }) { entry -> Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) { with(ModernCartLineContent(entry, vm)) { Content() } } }
            item { ModernCartSummary(vm) }
        }
        item { ModernDeliveryCard() }
    }
}

@Composable
internal fun TinyAction(icon: ImageVector, label: String, action: () -> Unit) {
    // A 29 dp rounded tile holding a 17 dp icon. The label doubles as the icon's content
    // description.
    Box(Modifier.size(29.dp).clip(RoundedCornerShape(9.dp)).background(Background).clickable(onClick=action), contentAlignment=Alignment.Center){ Icon(icon,label,Modifier.size(17.dp),tint=Ink) }
}

// Shows a loading row while the catalog is first fetched, or an error card with a retry button.
@Composable
internal fun ModernDataStatus(vm: NativeStorefrontViewModel) {
    // The spinner shows only for the first load, before any catalog exists. A refresh with a
    // catalog already present shows nothing here. An error card shows only when this first-load
    // case does not hold.
    if (vm.loading && vm.catalog == null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(19.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text("در حال دریافت محصولات از سماک پلاس...", color = Muted, fontSize = 12.sp)
        }
    } else if (vm.error != null) {
        Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = SoftBlue)) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // vm.error is read a second time after the null check, so the elvis keeps the text
                // non-null.
                Text(vm.error ?: "", color = Ink, fontWeight = FontWeight.Medium)
                Text("تا اتصال داده واقعی، محصول ساختگی نشان داده نمی\u200cشود.", color = Muted, fontSize = 11.sp)
                // Retry runs the same refresh as the top bar.
                OutlinedButton(onClick = vm::refresh, shape = CircleShape) { Text("تلاش دوباره") }
            }
        }
    }
}

/** The screen under the bars: checkout (sign-in first), else the open product, else search, else the tab. */
@Composable
private fun ModernSemakAppContent(vm: NativeStorefrontViewModel, auth: CustomerAuthViewModel, padding: PaddingValues) {
    // The chosen product is read into a local so the when branch below can smart-cast it to
    // non-null.
    val product = vm.chosenProduct
    Box(Modifier.fillMaxSize().padding(padding)) {
        // The branch order decides which layer wins. Checkout without a session shows the login
        // form instead, so the order form is reached only when signed in.
        when {
            // The login content is wrapped in a vertical scroll so it can scroll on short screens.
            vm.checkoutVisible && auth.session == null -> Column(Modifier.verticalScroll(rememberScrollState())) { CustomerLoginContent(auth) }
            vm.checkoutVisible -> NativeCustomerCheckout(vm, auth)
            product != null -> ProductDetails(product, vm)
            // Opened search shows its own field without isHome, so typing there stays on this
            // screen.
            vm.searchVisible -> Column {
                Box(Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp)) { SearchField(vm) }
                ModernSearch(vm)
            }
            else -> when (vm.tab) {
                NativeTab.Home -> ModernHome(vm)
                NativeTab.Categories -> ModernCategories(vm)
                NativeTab.Contact -> ModernContact(vm)
                NativeTab.Search -> ModernSearch(vm)
                NativeTab.Cart -> ModernCart(vm)
                NativeTab.Account -> ModernProfile(vm, auth)
            }
        }
    }
}

@Composable
internal fun AppLogoHeader(vm: NativeStorefrontViewModel) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The logo fills the width at 64 dp high, larger than in the top bar.
        OfficialSemakLogo(Modifier.fillMaxWidth().height(64.dp))
        Text("فروشگاه اسباب‌بازی", color = Ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        // The count line appears only once the catalog has loaded.
        vm.catalog?.let { Text("${it.products.size} محصول از سایت رسمی", color = Muted, fontSize = 12.sp) }
    }
}

/** The banners as a pager; a tap opens the banner's destination. */
@Composable
internal fun BannerSlider(banners: List<PublicBanner>, pagerState: PagerState, uriHandler: UriHandler) {
    // Returning early leaves no pager and no empty 150 dp gap in the home list.
    if (banners.isEmpty()) return
    HorizontalPager(pagerState, Modifier.fillMaxWidth().height(150.dp), pageSpacing = 10.dp) { page ->
        val banner = banners[page]
        // A relative destination path is resolved against the fixed base URI. A path starting with
        // / replaces the base's path, and an absolute URL comes back unchanged from URI.resolve.
        val target = banner.destinationPath?.let { URI("https://shop.example/").resolve(it).toString() }
        // Crop fills the 150 dp tile and cuts the edges of images with another aspect ratio. The
        // tile is clickable only when a target exists.
        AsyncImage(
            model = banner.imageUrl,
            contentDescription = "بنر ${page + 1}",
            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(22.dp)).background(SoftBlue)
                .clickable(enabled = target != null) { target?.let(uriHandler::openUri) },
            contentScale = ContentScale.Crop
        )
    }
}

/** The category strip on home. */
@Composable
private fun MenuScroller(vm: NativeStorefrontViewModel) {
    // The strip scrolls sideways and de-duplicates by name, like the categories grid. Each bubble
    // calls selectCategory with its category.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        vm.catalog?.categories.orEmpty().distinctBy { it.name }.forEach { category -> CategoryBubble(category) { vm.selectCategory(category) } }
    }
}

@Composable
private fun ProductFilterSummary(vm: NativeStorefrontViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The status shows the first-load spinner or the error card above the product title.
        ModernDataStatus(vm)
        // The link jumps to the categories tab.
        SectionTitle("محصولات فروشگاه", "دسته‌بندی‌ها") { vm.select(NativeTab.Categories) }
    }
}

@Composable
private fun ProductRow(row: List<PublicProduct>, vm: NativeStorefrontViewModel) {
    // Each card gets weight 1, and a lone card is paired with an equal spacer so it keeps half the
    // width. For example, 5 products give rows of 2, 2 and 1.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
        row.forEach { Box(Modifier.weight(1f)) { ModernProductCard(it, vm) } }
        if (row.size == 1) Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun LoadMoreButton(vm: NativeStorefrontViewModel) {
    // Each press calls showMore, and the home list shows as many products as visibleCount then
    // allows.
    OutlinedButton(onClick = vm::showMore, modifier = Modifier.fillMaxWidth(), shape = CircleShape) { Text("نمایش محصولات بیشتر") }
}

@Composable
internal fun ContactButtons(vm: NativeStorefrontViewModel) {
    // The context is read during composition because dial needs it inside the click lambda.
    val context = LocalContext.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedButton(onClick = { vm.select(NativeTab.Contact) }, modifier = Modifier.weight(1f)) { Text("تماس با ما") }
        // The phone button appears only when the contact data holds a support phone. Without it,
        // the outlined button fills the row through its weight.
        vm.catalog?.contact?.supportPhone?.let { phone ->
            Button(onClick = { dial(context, phone) }, modifier = Modifier.weight(1f)) { Text("تماس تلفنی") }
        }
    }
}

@Composable
internal fun ModernFooter() {
    Text("فروشگاه نمونه • خرید امن اسباب‌بازی", modifier = Modifier.fillMaxWidth(), color = Muted, fontSize = 11.sp, textAlign = TextAlign.Center)
}

@Composable
internal fun ModernCategoriesHeader(vm: NativeStorefrontViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("دسته‌بندی‌ها", color = Ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        // The same status block as on home sits under the title.
        ModernDataStatus(vm)
    }
}

/** The chosen category, its loading or error line, and the way back to all categories. */
@Composable
internal fun ModernCategoriesSubheader(vm: NativeStorefrontViewModel) {
    // Draws nothing when no category is active.
    val category = vm.activeCategory ?: return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(category.name, modifier = Modifier.weight(1f), color = Ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = { vm.selectCategory(null) }) { Text("همه دسته‌ها") }
        }
        // The spinner, error and empty notice are checked separately. The empty notice shows only
        // when not loading, with no error and no products.
        if (vm.loading) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
        vm.error?.let { message ->
            Text(message, color = Hot, fontSize = 12.sp)
            // Retry selects the same category again.
            OutlinedButton(onClick = { vm.selectCategory(category) }) { Text("تلاش دوباره") }
        }
        if (!vm.loading && vm.error == null && vm.categoryProducts.isEmpty()) Text("محصولی در این دسته نیست.", color = Muted, fontSize = 12.sp)
    }
}

/**
 * JvmName keeps this overload apart from the category one. Both take a List, so after erasure
 * their JVM signatures would clash.
 */
@JvmName("ModernCategoriesProductRow")
@Composable
private fun ModernCategoriesRow(products: List<PublicProduct>, vm: NativeStorefrontViewModel) = ProductRow(products, vm)

@Composable
private fun ModernCategoriesRow(categories: List<PublicCategory>, vm: NativeStorefrontViewModel) {
    Row(Modifier.fillMaxWidth()) {
        // Each bubble is centred in half the row, and a lone bubble gets a spacer of equal weight,
        // the same padding ProductRow uses.
        categories.forEach { category -> Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { CategoryBubble(category) { vm.selectCategory(category) } } }
        if (categories.size == 1) Spacer(Modifier.weight(1f))
    }
}

@Composable
internal fun ModernCategoriesFooter(vm: NativeStorefrontViewModel) {
    // The hint shows only in grid mode, when the categories are null or empty and nothing is
    // loading.
    if (vm.activeCategory == null && vm.catalog?.categories.isNullOrEmpty() && !vm.loading) {
        Text("هنوز دسته‌بندی‌ای دریافت نشده است.", color = Muted, fontSize = 12.sp)
    }
    ModernFooter()
}

@Composable
private fun ModernChip(text: String, selected: Boolean, color: Color = Hot, onClick: () -> Unit) {
    // A selected chip is filled and bordered with color. An unselected one is white with the
    // Outline border.
    Surface(onClick = onClick, shape = CircleShape, color = if (selected) color else Color.White, border = BorderStroke(1.dp, if (selected) color else Outline)) {
        Text(text, Modifier.padding(horizontal = 14.dp, vertical = 7.dp), color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** A product's picture as the cards show it, 🎁 when it has none. */
@Composable
private fun NativeProductImage(imageUrl: String?, modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        // The image is fitted with 12 dp padding, so it shows whole inside whatever size the
        // caller's modifier sets.
        if (imageUrl != null) AsyncImage(imageUrl, null, Modifier.fillMaxSize().padding(12.dp), contentScale = ContentScale.Fit)
        else Text("🎁", fontSize = 64.sp)
    }
}

/** The availability badge: "موجود" in green, anything else in red. */
@Composable
internal fun ProductDetailsBadge(product: PublicProduct) {
    // Null availability shows a fixed unknown-stock text. Only the exact value موجود turns green.
    Text(
        product.availability ?: "موجودی نامشخص",
        Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (product.availability == "موجود") Mint else Hot,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
internal fun ModernTrustRow(vm: NativeStorefrontViewModel) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The first chip shows the live cart count.
        listOf("${vm.cartCount()} کالا در سبد", "قیمت از سایت رسمی", "پرداخت امن").forEach {
            Text(it, Modifier.background(SoftBlue, CircleShape).padding(horizontal = 12.dp, vertical = 6.dp), color = Ink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun ModernCartEmpty(vm: NativeStorefrontViewModel) {
    // The action leads back to the home tab.
    EmptyState("🛒", "سبد خرید خالی است", "محصولات دلخواه را از فروشگاه به سبد اضافه کنید.", "مشاهده محصولات") { vm.select(NativeTab.Home) }
}

@Composable
private fun ModernCartSummary(vm: NativeStorefrontViewModel) {
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Shipping and the final amount are fixed texts. Only the item count comes from the
            // cart.
            SummaryRow("تعداد کالاها", "${vm.cartCount()} عدد")
            SummaryRow("هزینه ارسال", "پس از انتخاب نشانی")
            SummaryRow("مبلغ نهایی", "در پیش‌فاکتور", emph = true)
            // openCheckout shows the login form or the order form, depending on whether a session
            // exists.
            Button(onClick = vm::openCheckout, modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(16.dp)) { Text("ادامه و ثبت سفارش", fontWeight = FontWeight.Bold) }
        }
    }
}

@Composable
private fun ModernDeliveryCard() {
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = SoftBlue)) {
        Text("🚚 سفارش‌ها با پست یا پیک ارسال می‌شوند؛ هزینه ارسال پیش از پرداخت نمایش داده می‌شود.", Modifier.padding(16.dp), color = Ink, fontSize = 12.sp)
    }
}

/** The contact tab: the support phone to dial, the shop's locations and its social links, from the home page's data. */
@Composable
private fun ModernContact(vm: NativeStorefrontViewModel) {
    // Every section below depends on the catalog's contact data. A null catalog leaves only the
    // heading, the status and the footer.
    val contact = vm.catalog?.contact
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { Text("تماس با ما", color = Ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold) }
        item { ModernDataStatus(vm) }
        // The support button is added as a list item only when a support phone exists.
        contact?.supportPhone?.let { phone ->
            item { Button(onClick = { dial(context, phone) }, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text("تماس با پشتیبانی: $phone") } }
        }
        // Each location card shows hours and a phone only when they are present. The phone goes
        // through dial like the support number.
        items(contact?.locations.orEmpty()) { location ->
            Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(location.name, color = Ink, fontWeight = FontWeight.Bold)
                    Text(location.address, color = Muted, fontSize = 13.sp)
                    location.hours?.let { Text(it, color = Muted, fontSize = 12.sp) }
                    location.phone?.let { phone -> TextButton(onClick = { dial(context, phone) }) { Text(phone) } }
                }
            }
        }
        // The social row is added only when at least one link exists. Each chip opens its URL
        // through the UriHandler.
        if (contact?.socialLinks.orEmpty().isNotEmpty()) item {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                contact?.socialLinks.orEmpty().forEach { link -> ModernChip(link.label, selected = false) { uriHandler.openUri(link.url) } }
            }
        }
        item { ModernFooter() }
    }
}

private fun dial(context: Context, phone: String) {
    // Keeps only digits and '+' before building the tel: URI, so "+1 (555) 010-20" dials
    // "+155501020". ACTION_DIAL opens the dialer with the number filled in and does not place the
    // call.
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.filter { it.isDigit() || it == '+' })))
}
