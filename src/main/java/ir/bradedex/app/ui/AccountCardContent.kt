/*
 * Renders the buyer-details body of a checkout card from the account view model and an optional
 * profile. It shows a spinner while loading. With no profile it shows a note and a refresh button.
 * With a profile it shows the customer's name and phone.
 */
package ir.bradedex.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.bradedex.app.account.CustomerAccountViewModel
import org.json.JSONObject

internal class AccountCardContent(
    private val account: CustomerAccountViewModel,
    private val profile: JSONObject?,
    private val token: String,
    private val customerName: String,
    private val customerPhone: String,
) {
    @Composable
    fun Content() {
        // The spinner sits outside the profile branch, so during a refresh it appears above either
        // the prompt or the filled details.
        if (account.loading) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp))
        }
        // A null profile counts as still loading unless account.error is set, which switches the
        // note to its error text and style.
        if (profile == null) {
            CheckoutNote(
                if (account.error != null) "مشخصات حساب دریافت نشد. دوباره تلاش کنید."
                else "در حال دریافت مشخصات شما…",
                error = account.error != null,
            )
            // Refresh is disabled while account.loading is true, so it cannot be started again
            // mid-load.
            OutlinedButton(onClick = { account.refresh(token) }, enabled = !account.loading) {
                Text("به‌روزرسانی مشخصات")
            }
        } else {
            // A blank name falls back to placeholder text, but the phone is shown as given even
            // when empty.
            Text(
                customerName.ifBlank { "نام در حساب ثبت نشده است" },
                color = orderInk,
                fontWeight = FontWeight.Bold,
            )
            Text(customerPhone, color = orderMuted)
            CheckoutNote("اطلاعات حساب شما به صورت خودکار تکمیل شده است.")
        }
    }
}
