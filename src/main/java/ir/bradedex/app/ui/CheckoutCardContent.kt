/*
 * Renders the checkout address step from caller-owned state: a spinner while the account is
 * loading, an error note with a retry button when the snapshot has no addresses array, and
 * otherwise a selectable card for each saved address plus an optional new-address form. Every
 * choice or keystroke writes a caller's MutableState and then calls checkout.invalidate(). Saving
 * posts the form to the account's "addresses" path through account.submit, with token passed as
 * given. Because all state lives in the constructor arguments, the caller must rebuild this object
 * with fresh values on each recomposition for changes to appear.
 */
package ir.bradedex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.bradedex.app.account.AccountSnapshot
import ir.bradedex.app.account.CustomerAccountViewModel

import org.json.JSONObject

/**
 * Draws the checkout address section inside its card, with all form state held by the caller.
 */
internal class CheckoutCardContent(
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
    fun Content() {
        // The loading branch comes first, so nothing else, not even the retry button, is drawn
        // while account.loading is true.
        if (account.loading) {
            CircularProgressIndicator(Modifier.size(22.dp))
        } else {
            // Here items only serves as a presence check on the snapshot; the cards below are
            // drawn from the addresses constructor list, not from this array.
            val items = data?.get("addresses")?.arrayValue
            if (items == null) {
                CheckoutNote(
                    text = "نشانی‌های ذخیره‌شده دریافت نشدند. لطفاً دوباره تلاش کنید.",
                    error = true
                )

                // Keying remember on account and token rebuilds the click lambda when either
                // changes, so a retry always refreshes with the current token.
                OutlinedButton(
                    onClick = remember(account, token) { { account.refresh(token) } }
                ) { Text("تلاش دوباره") }
                // Returning from the composable skips the cards, the add button and the form,
                // leaving just the note and retry button on screen.
                return
            }

            // A card counts as selected when its "id" read through optional equals
            // selectedAddress.value exactly; a blank selection therefore marks no card unless an
            // address's id is also blank.
            addresses.forEach { address ->
                val selected = selectedAddress.value == address.optional("id")

                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(
                            if (selected) Color(0xFFEAF0FF) else orderSoft,
                            RoundedCornerShape(13.dp)
                        )
                        .clickable(
                            onClick = remember(selectedAddress, address, checkout) {
                                {
                                    // Selecting a card replaces the selection with its id; because
                                    // the selection is now non-blank, the form below disappears
                                    // unless the addresses list is empty.
                                    selectedAddress.value = address.optional("id")
                                    checkout.invalidate()
                                }
                            }
                        )
                        .padding(12.dp)
                ) {
                    Text(
                        "${if (selected) "✓ " else ""}${address.optional("label")}${if (address.optBoolean("isDefault")) " • پیش‌فرض" else ""}",
                        color = orderInk,
                        fontWeight = FontWeight.Bold
                    )

                    // Blank parts are dropped before joining, so an address with an empty province
                    // shows just the city and the street line joined by "، ".
                    Text(
                        listOf(
                            address.optional("province"),
                            address.optional("city"),
                            address.optional("addressLine1")
                        )
                            .filter { it.isNotBlank() }
                            .joinToString("، "),
                        color = orderInk,
                        fontSize = 13.sp
                    )

                    // A blank postal code turns into null and is filtered out, so the line then
                    // holds only the recipient name with no trailing separator.
                    CheckoutNote(
                        text = listOf(
                            address.optional("recipientName"),
                            address.optional("postalCode").takeIf { it.isNotBlank() }
                        )
                            .filterNotNull()
                            .joinToString(" • ")
                    )
                }
            }

            OutlinedButton(
                onClick = remember(selectedAddress, checkout) {
                    {
                        // Clearing the selection to "" is what opens the new-address form on the
                        // next recomposition.
                        selectedAddress.value = ""
                        checkout.invalidate()
                    }
                }
            ) { Text("ثبت آدرس جدید") }

            // New address form: shown when nothing is selected or there is no saved address.
            if (selectedAddress.value.isBlank() || addresses.isEmpty()) {
                // Each input writes its own MutableState and then invalidates checkout, so every
                // edit to any field resets checkout the same way a change of card does.
                CheckoutInput(label.value, remember(label, checkout) {
                    {
                        label.value = it
                        checkout.invalidate()
                    }
                }, "عنوان نشانی")

                CheckoutInput(receiver.value, remember(receiver, checkout) {
                    {
                        receiver.value = it
                        checkout.invalidate()
                    }
                }, "نام گیرنده")

                CheckoutInput(province.value, remember(province, checkout) {
                    {
                        province.value = it
                        checkout.invalidate()
                    }
                }, "استان")

                CheckoutInput(city.value, remember(city, checkout) {
                    {
                        city.value = it
                        checkout.invalidate()
                    }
                }, "شهر")

                CheckoutInput(street.value, remember(street, checkout) {
                    {
                        street.value = it
                        checkout.invalidate()
                    }
                }, "نشانی دقیق")

                // Unlike the other inputs, the postal code requests a numeric keyboard; its
                // contents are still stored as a String.
                CheckoutInput(
                    value = postal.value,
                    onChange = remember(postal, checkout) {
                        {
                            postal.value = it
                            checkout.invalidate()
                        }
                    },
                    label = "کد پستی",
                    keyboardType = KeyboardType.Number
                )

                // The MutableState objects are remember keys, but their .value is read only when
                // clicked, so the request always carries the latest text.
                OutlinedButton(
                    onClick = remember(
                        account,
                        token,
                        label,
                        receiver,
                        customerName,
                        customerPhone,
                        province,
                        city,
                        postal,
                        street,
                        addresses
                    ) {
                        {
                            // A blank receiver falls back to customerName before trimming; a blank
                            // postal code becomes null, and org.json's put with null removes the
                            // key, so postalCode is left out, while addressLine2 is sent as an
                            // explicit JSON null. isDefault is true only when the addresses list
                            // is empty.
                            account.submit(
                                token = token,
                                path = "addresses",
                                method = "POST",
                                body = JSONObject()
                                    .put("label", label.value.trim())
                                    .put(
                                        "recipientName",
                                        receiver.value
                                            .ifBlank { customerName }
                                            .trim()
                                    )
                                    .put("phone", customerPhone)
                                    .put("countryCode", "IR")
                                    .put("province", province.value.trim())
                                    .put("city", city.value.trim())
                                    .put(
                                        "postalCode",
                                        postal.value.trim().ifBlank { null }
                                    )
                                    .put("addressLine1", street.value.trim())
                                    .put("addressLine2", JSONObject.NULL)
                                    .put("isDefault", addresses.isEmpty())
                            )
                        }
                    },
                    enabled = !account.busy &&
                            customerPhone.isNotBlank() &&
                            province.value.isNotBlank() &&
                            city.value.isNotBlank() &&
                            street.value.isNotBlank()
                ) { Text("ذخیره و انتخاب نشانی") }
            }
        }
    }
}
