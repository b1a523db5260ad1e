/*
 * Draws the bundled logo drawable with ContentScale.Fit, so it keeps its aspect ratio inside
 * whatever size the caller's modifier sets.
 */
package ir.bradedex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import ir.bradedex.app.R

@Composable
fun OfficialSemakLogo(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.semak_official_logo),
        contentDescription = "لوگوی رنگی رسمی بازار نمونه",
        modifier = modifier,
        contentScale = ContentScale.Fit
    )
}
