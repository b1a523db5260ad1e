package ir.bradedex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import ir.bradedex.app.auth.CustomerAuthViewModel
import ir.bradedex.app.ui.ModernSemakApp
import ir.bradedex.app.ui.NativeStorefrontViewModel
import ir.bradedex.app.ui.SemakTheme

/** The start: the storefront and sign-in view models of this activity, and the modern screens. */
class MainActivity : ComponentActivity() {
    private val storefront: NativeStorefrontViewModel by viewModels()
    private val auth: CustomerAuthViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SemakTheme { ModernSemakApp(storefront, auth) } }
    }
}
