package ir.bradedex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.bradedex.app.data.OfficialCategoryIcons
import ir.bradedex.app.data.PublicCategory

private val SoftBlue = Color(0xFFECF3FF)

@Composable
private fun OfficialCategoryBadge(
    category: PublicCategory,
    modifier: Modifier = Modifier
) {
    val imageUrl = category.imageUrl
    // Reset the failure flag whenever the image URL changes
    var imageFailed by remember(imageUrl) { mutableStateOf(false) }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(SoftBlue),
        contentAlignment = Alignment.Center
    ) {
        // Text fallback covers three cases: no URL, a load that already failed, or a URL that only
        // points at a generic placeholder image.
        if (imageUrl == null || imageFailed || OfficialCategoryIcons.isGenericPlaceholder(imageUrl)) {
            Text(OfficialCategoryIcons.fallback(category), fontSize = 32.sp)
        } else {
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
        item { ModernCategoriesHeader(vm) }

        // A selected category swaps the category grid for that category's products.
        if (vm.activeCategory != null) {
            item { ModernCategoriesSubheader(vm) }

            // Two cards per row, so 5 products give 3 rows, the last holding one card.
            val categoryRows = vm.categoryProducts.chunked(2)
            items(
                count = categoryRows.size
            ) { index ->
                ModernCategoriesRow(categoryRows[index], vm)
            }
        } else {
            // Categories sharing a name appear once, the first one kept; with none loaded, only
            // header and footer show.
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
    // A blank query lists every product; otherwise the trimmed query matches anywhere in the name,
    // ignoring case.
    val result = vm.catalog?.products.orEmpty().filter {
        vm.search.isBlank() || it.name.contains(vm.search.trim(), ignoreCase = true)
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        modernSearchResults(result, vm, this)
    }
}
