/*
 * Draws the native storefront screen in Compose as a right-to-left scaffold whose body shows a
 * product detail, a cart or account placeholder, or the home, categories or search page. Every
 * page reads catalog, loading, error, search and category state from the shared view model and
 * reports taps back through calls such as open, select, selectCategory and refresh. Product lists
 * on all three tab pages use the same two-cards-per-row layout. Checkout and account actions leave
 * the app through openOfficial, which checks a built URL with SitePolicy and opens it in a custom
 * tab or a browser.
 */
package ir.bradedex.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.bradedex.app.data.PublicProduct
import ir.bradedex.app.data.SitePolicy

/**
 * Root composable. Forcing Rtl layout direction applies to everything below it, including the top
 * bar and the dock. The dock gets the current tab, the cart count and vm::select, so tapping a
 * dock item changes vm.tab and recomposes this when block.
 */
@Composable fun NativeStorefrontApp(vm: NativeStorefrontViewModel) {
    val context = LocalContext.current
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Scaffold(
            containerColor = SemakSurface,
            topBar = { ModernTopBar(vm) },
            bottomBar = { AnimatedSemakDock(vm.tab, vm.cartCount(), vm::select) }
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                // Branch order sets precedence: a product detail covers cart and profile, and
                // those cover the tab pages. vm.tab is left unchanged, so clearing an overlay
                // returns to the same tab.
                when {
                    vm.chosenProduct != null -> {
                        // The buy button does not add to a native cart. It opens the checkout path
                        // outside the app through openOfficial.
                        DetailPage(vm.chosenProduct!!) { openOfficial(context, "/checkout") }
                        // This BackHandler exists only while a product is chosen. Back calls
                        // closeProduct, and the next composition falls through to whatever vm.tab
                        // selects.
                        BackHandler { vm.closeProduct() }
                    }
                    vm.tab == NativeTab.Cart -> {
                        // Placeholder page. Its button opens the external checkout path, and back
                        // returns to the Home tab instead of leaving the app.
                        InformationPage("🛒", "سبد خرید بومی", "سبد خرید بومی هنوز به API سفارش اتصال داده نشده است.", "مشاهده راهنمای خرید", { openOfficial(context, "/checkout") })
                        BackHandler { vm.select(NativeTab.Home) }
                    }
                    vm.tab == NativeTab.Account -> {
                        // Home is selected before the dashboard opens, so when the user comes back
                        // from the browser the Home page is showing, not this placeholder.
                        InformationPage("👤", "حساب کاربری", "قابلیت ورود و سفارش‌های کاربر هنوز فعال نشده است.", "مشاهده حساب کاربری", { vm.select(NativeTab.Home); openOfficial(context, "/dashboard") })
                        BackHandler { vm.select(NativeTab.Home) }
                    }
                    // The three tab pages register no BackHandler, so back on them gets the
                    // system's default behaviour.
                    vm.tab == NativeTab.Home -> HomePage(vm)
                    vm.tab == NativeTab.Categories -> CategoriesPage(vm)
                    vm.tab == NativeTab.Search -> SearchPage(vm)
                }
            }
        }
    }
}

/**
 * The pageCount lambda reads banners.size. An absent catalog gives an empty list and a pager with
 * zero pages.
 */
@Composable private fun HomeBanner(vm: NativeStorefrontViewModel) {
    val banners = vm.catalog?.banners.orEmpty()
    BannerSlider(banners, rememberPagerState(pageCount = { banners.size }), LocalUriHandler.current)
}

/**
 * The header, banner, trust row and status line come first, then the product grid, then contact
 * buttons and the footer, all in one lazily composed column.
 */
@Composable private fun HomePage(vm: NativeStorefrontViewModel) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { AppLogoHeader(vm) }
        item { HomeBanner(vm) }
        item { ModernTrustRow(vm) }
        item { StatusLine(vm) }
        item { Header("محصولات") }
        // A null catalog gives an empty list, so no product rows are emitted and only StatusLine
        // explains the state.
        val products = vm.catalog?.products.orEmpty()
        // chunked(2) pairs the products into rows. For example, 5 products give rows of sizes 2, 2
        // and 1.
        items(products.chunked(2)) { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { product -> Box(Modifier.weight(1f)) { ProductCard(product) { vm.open(product) } } }
                // A lone last card would stretch to full width. The spacer takes the second weight
                // share, so the card keeps half the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        item { ContactButtons(vm) }
        item { ModernFooter() }
    }
}

/**
 * With no active category the page lists category bubbles. Once vm.activeCategory is set, it lists
 * vm.categoryProducts in the two-per-row grid instead. The header, subheader and footer are shown
 * in both modes.
 */
@Composable private fun CategoriesPage(vm: NativeStorefrontViewModel) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { ModernCategoriesHeader(vm) }
        item { ModernCategoriesSubheader(vm) }
        // Tapping a bubble only calls selectCategory. The switch to the product grid happens on a
        // later composition if that call sets activeCategory.
        if (vm.activeCategory == null) items(vm.catalog?.categories.orEmpty()) { c -> CategoryBubble(c) { vm.selectCategory(c) } }
        else {
            items(vm.categoryProducts.chunked(2)) { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    row.forEach { p -> Box(Modifier.weight(1f)) { ProductCard(p) { vm.open(p) } } }
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
        item { ModernCategoriesFooter(vm) }
    }
}

@Composable private fun SearchPage(vm: NativeStorefrontViewModel) {
    val all = vm.catalog?.products.orEmpty()
    // A blank query keeps every product. Otherwise a product stays only if its name contains the
    // trimmed query, ignoring case. For example, the query " tea " keeps a product named "Green
    // Tea".
    val filtered = all.filter { vm.search.isBlank() || it.name.contains(vm.search.trim(), ignoreCase=true) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Header("جستجو") }
        item { SearchField(vm) }
        item { ModernDataStatus(vm) }
        items(filtered.chunked(2)) { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { Box(Modifier.weight(1f)) { ProductCard(it) { vm.open(it) } } }
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        item { ModernFooter() }
    }
}

/**
 * The whole card is clickable. A null imageUrl shows a gift emoji instead of loading an image, and
 * a null price or availability shows a fixed fallback text.
 */
@Composable private fun ProductCard(product: PublicProduct, onClick:()->Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick=onClick), shape=RoundedCornerShape(19.dp), colors=CardDefaults.cardColors(containerColor=Color.White), elevation=CardDefaults.cardElevation(1.dp)) {
        Column(Modifier.padding(10.dp), verticalArrangement=Arrangement.spacedBy(8.dp), horizontalAlignment=Alignment.Start) {
            Box(Modifier.fillMaxWidth().height(138.dp).background(SemakSurface, RoundedCornerShape(12.dp)), contentAlignment=Alignment.Center) {
                if (product.imageUrl == null) Text("🎁", fontSize=39.sp) else AsyncImage(product.imageUrl, product.name, Modifier.fillMaxSize().padding(8.dp), contentScale=ContentScale.Fit)
            }
            // Setting both minLines and maxLines to 2 gives every name the same height, so the two
            // cards in a row line up whatever the name length.
            Text(product.name, fontSize=13.sp, fontWeight=FontWeight.Bold, maxLines=2, minLines=2, overflow=TextOverflow.Ellipsis)
            Text(product.priceLabel ?: "قیمت نامشخص", color=SemakRed, fontWeight=FontWeight.Bold, fontSize=13.sp)
            Text(product.availability ?: "موجودی نامشخص", color=Color(0xFF59687C), fontSize=11.sp)
        }
    }
}

/**
 * Larger version of ProductCard with the same null fallbacks. onBuy is supplied by the caller, and
 * the note below the button says payment happens on the official site.
 */
@Composable private fun DetailPage(product: PublicProduct, onBuy:()->Unit) {
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement=Arrangement.spacedBy(15.dp), horizontalAlignment=Alignment.Start) {
        Card(Modifier.fillMaxWidth().height(260.dp), colors=CardDefaults.cardColors(containerColor=Color.White)) {
            Box(Modifier.fillMaxSize(), contentAlignment=Alignment.Center) { if(product.imageUrl==null) Text("🎁", fontSize=64.sp) else AsyncImage(product.imageUrl, product.name, Modifier.fillMaxSize().padding(20.dp), contentScale=ContentScale.Fit) }
        }
        Text(product.name, style=MaterialTheme.typography.titleLarge, color=SemakNavy, fontWeight=FontWeight.Bold)
        Text(product.priceLabel ?: "قیمت نامشخص", style=MaterialTheme.typography.titleLarge, color=SemakRed, fontWeight=FontWeight.Bold)
        Text(product.availability ?: "موجودی نامشخص", color=Color.Gray)
        Button(onClick=onBuy, modifier=Modifier.fillMaxWidth()) { Text("خرید و پرداخت") }
        Text("خرید و پرداخت در سایت رسمی انجام می‌شود؛ سبد بومی هنوز به API سفارش متصل نیست.", color=Color.Gray, fontSize=12.sp)
    }
}

@Composable private fun Header(text:String) { Text(text, style=MaterialTheme.typography.titleLarge, color=SemakNavy, fontWeight=FontWeight.Bold) }
/**
 * Placed in HomePage just above the product header. It shows at most one of a spinner row, an
 * error card with retry, or an empty-catalog notice.
 */
@Composable private fun StatusLine(vm: NativeStorefrontViewModel) {
    // Loading takes precedence over an error, and retry calls vm.refresh again. With no catalog, no
    // error and no loading, nothing is shown.
    if (vm.loading) Row(verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.Start) { CircularProgressIndicator(Modifier.size(20.dp), strokeWidth=2.dp); Spacer(Modifier.width(10.dp)); Text("در حال دریافت محصولات واقعی فروشگاه نمونه...", fontSize=12.sp) }
    else if (vm.error != null) Card(colors=CardDefaults.cardColors(containerColor=Color.White)) { Column(Modifier.padding(16.dp), verticalArrangement=Arrangement.spacedBy(10.dp), horizontalAlignment=Alignment.Start) { Text(vm.error ?: "", color=SemakNavy, fontSize=13.sp); Text("این بخش به اطلاعات عمومی واقعی نیاز دارد؛ هیچ محصول آزمایشی نمایش داده نمی‌شود.", color=Color.Gray, fontSize=11.sp); OutlinedButton(onClick=vm::refresh) { Text("تلاش مجدد") } } }
    // Only an already loaded catalog without products gets the empty notice
    else if (vm.catalog?.products?.isEmpty() == true) Text("هنوز محصولی از فروشگاه دریافت نشده است.", color=Color.Gray)
}

/**
 * The column fills the screen and centres its content vertically. The single full-width button
 * runs onClick, which callers use to open an external page and, for the account page, to switch
 * tabs.
 */
@Composable private fun InformationPage(icon:String,title:String,body:String,button:String,onClick:()->Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment=Alignment.CenterHorizontally, verticalArrangement=Arrangement.Center) {
        Text(icon, fontSize=54.sp); Spacer(Modifier.height(14.dp)); Text(title, style=MaterialTheme.typography.titleLarge,color=SemakNavy,fontWeight=FontWeight.Bold); Spacer(Modifier.height(12.dp)); Text(body, color=Color(0xFF536079), textAlign=TextAlign.Center); Spacer(Modifier.height(24.dp)); Button(onClick=onClick, modifier=Modifier.fillMaxWidth()) { Text(button) }
    }
}

/**
 * Used by the detail, cart and account pages. The path is appended to a fixed base, so it must
 * start with a slash. When SitePolicy.allowUrl returns false the function returns without opening
 * anything or reporting it.
 */
internal fun openOfficial(context: Context, path:String) {
    val url = "https://shop.example$path"; if (!SitePolicy.allowUrl(url)) return; val uri=Uri.parse(url)
    // Prefers a Chrome custom tab and falls back to any browser
    try { CustomTabsIntent.Builder().setShowTitle(true).build().apply { intent.setPackage("com.android.chrome") }.launchUrl(context, uri) }
    catch (_: Exception) { try { context.startActivity(Intent(Intent.ACTION_VIEW, uri).apply { addCategory(Intent.CATEGORY_BROWSABLE) }) } catch(_: ActivityNotFoundException) {} }
}
