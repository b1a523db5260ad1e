/*
 * Shows the confirmation body after an order is placed. The order number and payable amount come
 * from the receipt, followed by one payment action chosen from the optional started payment. A
 * final button switches the storefront to its Account tab.
 */
package ir.bradedex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import ir.bradedex.app.data.OrderReceipt
import ir.bradedex.app.data.StartedPayment

internal class ReceiptCardContent(
    private val receipt: OrderReceipt,
    private val payment: StartedPayment?,
    private val context: Context,
    private val store: NativeStorefrontViewModel,
) {
    @Composable
    fun Content() {
        Text("شماره سفارش: ${receipt.number}", color = orderInk, fontWeight = FontWeight.Bold)
        Text(
            "مبلغ قابل پرداخت: ${displayMoney(receipt.payableAmount, receipt.currencyCode)}",
            color = orderInk,
        )
        // Branches are tried in order. An offline payment shows its instructions, or a fallback
        // when they are null or blank. A non-null url with method GET, matched through uppercase,
        // gets a button. A null payment or any other method, such as POST, gets the generic note.
        when {
            payment?.isOffline == true -> CheckoutNote(
                payment.instructions.orEmpty().ifBlank { "جزئیات پرداخت در سفارش‌های من ثبت شده است." },
            )
            // The url opens through ACTION_VIEW with CATEGORY_BROWSABLE, so only activities
            // accepting browsable links can receive it.
            payment?.url != null && payment.method.uppercase() == "GET" -> Button(
                onClick = {
                    val uri = Uri.parse(payment.url)
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, uri)
                            .addCategory(Intent.CATEGORY_BROWSABLE),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("انتقال به درگاه پرداخت") }
            else -> CheckoutNote("برای بررسی پرداخت و وضعیت سفارش، سفارش‌های من را باز کنید.")
        }
        OutlinedButton(onClick = { store.select(NativeTab.Account) }) {
            Text("مشاهده سفارش‌های من")
        }
    }
}
