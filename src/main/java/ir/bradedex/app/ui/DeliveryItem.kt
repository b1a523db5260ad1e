/*
 * Places the delivery-address card in a lazy list by forwarding every constructor value, in the
 * same order, to CheckoutCardContent inside a titled CheckoutCard.
 */
package ir.bradedex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.bradedex.app.account.AccountSnapshot
import ir.bradedex.app.account.CustomerAccountViewModel
import org.json.JSONObject

internal class DeliveryItem(
    private val account: CustomerAccountViewModel,
    private val data: AccountSnapshot?,
    private val token: String,
    private val addresses: List<JSONObject>,
    private val selectedAddress: MutableState<String>,
    private val checkout: NativeCheckoutViewModel,
    private val label: MutableState<String>,
    private val receiver: MutableState<String>,
    private val province: MutableState<String>,
    private val city: MutableState<String>,
    private val street: MutableState<String>,
    private val postal: MutableState<String>,
    private val customerPhone: String,
    private val customerName: String,
) {
    @Composable
    fun LazyItemScope.Item() {
        CheckoutCard("نشانی تحویل") {
            // Arguments are positional and customerPhone and customerName are both Strings, so
            // swapping them here or in CheckoutCardContent would still compile but mix the two up.
            CheckoutCardContent(
                account,
                data,
                token,
                addresses,
                selectedAddress,
                checkout,
                label,
                receiver,
                province,
                city,
                street,
                postal,
                customerPhone,
                customerName,
            ).Content()
        }
    }
}
