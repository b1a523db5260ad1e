/*
 * Renders the checkout summary card as a lazy-list item, in one of two modes chosen by whether a
 * quote JSON is present. Without a quote it shows a note and a button that asks
 * NativeCheckoutViewModel.estimate for one; with a quote it shows the totals, shipping chips that
 * call changeShipping, and a button that calls confirmOrder. Every action passes the same cart,
 * address and current payment provider value. Errors from the view model are mapped to fixed
 * messages, and the uncertain-outcome case adds a button that switches the store to the Account
 * tab.
 */
package ir.bradedex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.bradedex.app.data.CheckoutAddress
import ir.bradedex.app.data.ShippingChoice
import org.json.JSONObject

/**
 * Holds the inputs for one render; a null quote means no estimate has been fetched yet.
 */
internal class NativeCustomerCheckoutItem(
    private val quote: JSONObject?,
    private val checkout: NativeCheckoutViewModel,
    private val store: NativeStorefrontViewModel,
    private val address: CheckoutAddress?,
    private val cart: List<NativeCartLine>,
    private val paymentProvider: MutableState<String>,
    private val token: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        CheckoutCard("خلاصه سفارش") {
            if (quote == null) CheckoutNote("مبلغ نهایی و هزینه ارسال را پیش از ثبت سفارش مشاهده می‌کنید.")
            else {
                // Falls back to IRT when the quote carries no currency code.
                val currency = quote.optString("currencyCode", "IRT")
                Text("جمع اقلام: ${displayMoney(quote.optDouble("subtotal"), currency)}")
                Text("تخفیف: ${displayMoney(quote.optDouble("discountTotal"), currency)}")
                Text("هزینه ارسال: ${if (quote.optBoolean("isPostpaid")) "پس‌کرایه" else displayMoney(quote.optDouble("shippingTotal"), currency)}")
                // org.json optDouble yields NaN for a missing key, and NaN > 0.0 is false, so the
                // surcharge row is hidden when the key is absent.
                if (quote.optDouble("paymentSurchargeAmount") > 0.0) Text("هزینه روش پرداخت: ${displayMoney(quote.optDouble("paymentSurchargeAmount"), currency)}")
                Text("مبلغ نهایی: ${displayMoney(quote.optDouble("grandTotal"), currency)}", color = orderPink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                // Chip clicks do nothing while address is null.
                checkout.shipping.forEach { method ->
                    FilterChip(checkout.chosenShipping == method.id, { address?.let { checkout.changeShipping(cart, it, paymentProvider.value, method.id) } }, { ShippingChipLabel(method, currency) })
                }
            }
            // The branch order matters: an uncertain outcome overrides any message text, and only
            // an error mentioning a changed amount is shown verbatim.
            checkout.error?.let { issue -> CheckoutNote(when {
                checkout.uncertainOrderOutcome -> "وضعیت سفارش مشخص نیست. لطفاً سفارش‌های من را بررسی کنید."
                issue.contains("مبلغ سفارش تغییر") -> issue
                issue.contains("روش ارسال") -> "برای نشانی انتخاب‌شده روش ارسال در دسترس نیست."
                else -> "تکمیل سفارش انجام نشد. اطلاعات خرید را بررسی و دوباره تلاش کنید."
            }, true) }
            if (checkout.quoteLoading || checkout.purchasing) CircularProgressIndicator(Modifier.size(22.dp))
            // Enabled only when no quote, variant or method load is running, the address is valid,
            // a provider is chosen, and verifiedLines returns non-null.
            if (quote == null) Button({ address?.let { checkout.estimate(cart, it, paymentProvider.value) } }, Modifier.fillMaxWidth(), !checkout.quoteLoading && !checkout.variantsLoading && !store.checkoutMethodsLoading && address?.valid() == true && paymentProvider.value.isNotBlank() && checkout.verifiedLines(cart) != null) { Text("دریافت پیش‌فاکتور") }
            else Button({ address?.let { checkout.confirmOrder(cart, it, paymentProvider.value, token) } }, Modifier.fillMaxWidth(), address != null && checkout.canConfirm(cart, address, paymentProvider.value)) { ConfirmOrderButtonLabel(checkout) }
            if (checkout.uncertainOrderOutcome) OutlinedButton({ store.select(NativeTab.Account) }) { Text("مشاهده سفارش‌های من") }
        }
    }
}

@Composable
private fun ShippingChipLabel(method: ShippingChoice, currency: String) {
    // Postpaid methods show a label instead of an amount.
    Text("${method.name} • ${if (method.postpaid) "پس‌کرایه" else displayMoney(method.amount, currency)}")
}

@Composable
private fun ConfirmOrderButtonLabel(checkout: NativeCheckoutViewModel) {
    Text(if (checkout.purchasing) "در حال ثبت سفارش…" else "تأیید و ثبت سفارش", fontWeight = FontWeight.Bold)
}
