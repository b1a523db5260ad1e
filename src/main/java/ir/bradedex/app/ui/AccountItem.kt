/*
 * Wraps AccountCardContent in a titled CheckoutCard as one lazy-list item, passing its five values
 * through unchanged; Item needs a LazyItemScope receiver.
 */
package ir.bradedex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.bradedex.app.account.CustomerAccountViewModel
import org.json.JSONObject

internal class AccountItem(
    private val account: CustomerAccountViewModel,
    private val profile: JSONObject?,
    private val token: String,
    private val customerName: String,
    private val customerPhone: String,
) {
    @Composable
    fun LazyItemScope.Item() {
        CheckoutCard("مشخصات خریدار") {
            AccountCardContent(account, profile, token, customerName, customerPhone).Content()
        }
    }
}
