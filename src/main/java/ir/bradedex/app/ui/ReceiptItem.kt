/*
 * Wraps ReceiptCardContent in a titled CheckoutCard, so the placed-order summary is emitted as one
 * lazy-list item with its four values forwarded unchanged.
 */
package ir.bradedex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.bradedex.app.data.OrderReceipt
import ir.bradedex.app.data.StartedPayment

internal class ReceiptItem(
    private val receipt: OrderReceipt,
    private val payment: StartedPayment?,
    private val context: Context,
    private val store: NativeStorefrontViewModel,
) {
    @Composable
    fun LazyItemScope.Item() {
        CheckoutCard("سفارش شما ثبت شد") {
            ReceiptCardContent(receipt, payment, context, store).Content()
        }
    }
}
