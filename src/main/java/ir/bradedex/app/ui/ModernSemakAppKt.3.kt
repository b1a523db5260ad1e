package ir.bradedex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.bradedex.app.data.PublicCategory

private val Ink = Color(0xFF17213C)

/**
 * Violet is the focused search border; Outline is the unfocused one.
 */
private val Violet = Color(0xFF7967F7)

private val Outline = Color(0xFFECEEF4)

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
    // The 89 dp column leaves 6.5 dp on each side of the 76 dp badge. The whole column, label
    // included, is the click target.
    Column(
        modifier = Modifier
            .width(89.dp)
            .clickable(onClick = action),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        OfficialCategoryBadge(category = category, modifier = Modifier.size(76.dp))
        Spacer(Modifier.height(6.dp))
        // Long names stop at two centred lines and end in an ellipsis, so a label is never taller
        // than two lines.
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
    // On the home screen every edit, deletions included, also calls vm.openSearch(), so typing
    // moves the user into search. Elsewhere edits only update vm.search.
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
