package ir.bradedex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.bradedex.app.account.CustomerAccountViewModel
import ir.bradedex.app.auth.CustomerAuthViewModel
import ir.bradedex.app.data.CheckoutAddress
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private val orderInk = Color(0xFF162642)

private val orderMuted = Color(0xFF778399)

private val orderPink = Color(0xFFEF2E60)

private val orderSoft = Color(0xFFF2F5FC)

@Composable
fun NativeCustomerCheckout(
    store: NativeStorefrontViewModel,
    auth: CustomerAuthViewModel,
) {
    val account: CustomerAccountViewModel = viewModel()
    val checkout: NativeCheckoutViewModel = viewModel()
    // This is an empty string when signed out, which the effects below treat as no token.
    val token = auth.session?.accessToken.orEmpty()
    val context = LocalContext.current
    var selectedAddressId by rememberSaveable { mutableStateOf("") }
    var selectedPaymentProvider by rememberSaveable { mutableStateOf("") }
    var addressLabel by rememberSaveable { mutableStateOf("خانه") }
    var receiverName by rememberSaveable { mutableStateOf("") }
    var province by rememberSaveable { mutableStateOf("") }
    var city by rememberSaveable { mutableStateOf("") }
    var addressLine by rememberSaveable { mutableStateOf("") }
    var postalCode by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(token) {
        checkout.bind(token)
        account.ensureLoaded(token)
    }
    // On expiry, the checkout, account and store customer data are cleared before logging out.
    LaunchedEffect(account.sessionExpired) {
        if (account.sessionExpired) {
            checkout.reset()
            account.clear()
            store.clearCustomerData()
            auth.logout()
        }
    }
    val cart = store.cart.toList()
    // The cart is flattened to path and quantity, so cart loading re-runs when either changes, not
    // on every new list instance.
    val cartKey = cart.joinToString("|") { "${it.product.path}:${it.quantity}" }
    // The cart is not quoted without a token.
    LaunchedEffect(cartKey, token) { if (token.isNotBlank()) checkout.loadCart(cart) }
    LaunchedEffect(store.checkoutMethods.toList()) {
        // Keeps the user's choice while it is still offered; otherwise it falls back to the first
        // method, or to blank when there are none.
        if (selectedPaymentProvider.isBlank() || store.checkoutMethods.none { it.provider == selectedPaymentProvider }) {
            selectedPaymentProvider = store.checkoutMethods.firstOrNull()?.provider.orEmpty()
        }
    }
    val snapshot = account.snapshot
    val profile = snapshot?.profile()
    val addresses = snapshot?.addresses()?.asAddresses().orEmpty()
    val customerName = profile?.let {
        listOf(it.optional("firstName"), it.optional("lastName"))
            .filter(String::isNotBlank)
            .joinToString(" ")
    }.orEmpty()
    val customerPhone = profile?.optional("phone").orEmpty()
    // Keyed on the profile id and the joined address ids, so this re-runs when the address list
    // changes. It only picks an address while none is selected, preferring one flagged isDefault
    // and otherwise the first.
    LaunchedEffect(profile?.optional("id"), addresses.joinToString { it.optional("id") }) {
        if (selectedAddressId.isBlank() && addresses.isNotEmpty()) {
            selectedAddressId = addresses.firstOrNull { it.optBoolean("isDefault") }?.optional("id")
                ?: addresses.first().optional("id")
        }
    }
    val selectedAddress = addresses.firstOrNull { it.optional("id") == selectedAddressId }
    // The payload stays null until a profile has loaded. When a saved address is selected, its
    // fields win even if blank, and the typed fields are used only when no saved address matches.
    val checkoutPayload = if (profile == null) null else {
        val (resolvedReceiverName, resolvedReceiverPhone) = if (selectedAddress != null) {
            selectedAddress.optional("recipientName").ifBlank { customerName } to
                selectedAddress.optional("phone").ifBlank { customerPhone }
        } else {
            val receiver = receiverName.ifBlank { customerName }
            // A typed address always uses the account phone; only the receiver name can be
            // overridden, and a blank one falls back to the customer name.
            receiver to customerPhone
        }
        CheckoutAddress(
            customerName = customerName,
            customerPhone = customerPhone,
            province = selectedAddress?.optional("province") ?: province,
            city = selectedAddress?.optional("city") ?: city,
            postalCode = selectedAddress?.optional("postalCode") ?: postalCode,
            addressLine = selectedAddress?.optional("addressLine1") ?: addressLine,
            receiverName = resolvedReceiverName,
            receiverPhone = resolvedReceiverPhone,
            countryCode = selectedAddress?.optional("countryCode")?.ifBlank { null } ?: "IR",
            email = profile.optional("email").ifBlank { null },
        )
    }
    val quote = checkout.quote
    val receipt = checkout.receipt
    val payment = checkout.payment
    // Keyed on the receipt id so the cart is cleared once per confirmed order, not on every
    // recomposition.
    LaunchedEffect(receipt?.id) {
        if (receipt != null) store.clearCartAfterConfirmedOrder()
    }
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            CheckoutHeader()
        }
        if (receipt != null) {
            item {
                CheckoutReceiptSection(receipt, payment, context, store)
            }
            // Once a receipt exists, only the header and the receipt are shown, so the order
            // cannot be placed again from this screen.
            return@LazyColumn
        }
        item {
            CustomerAccountSection(account, profile, token, customerName, customerPhone)
        }
        item {
            CustomerAddressSection(
                account,
                snapshot,
                token,
                addresses,
                selectedAddressId,
                { selectedAddressId = it },
                checkout,
                addressLabel,
                { addressLabel = it },
                receiverName,
                { receiverName = it },
                province,
                { province = it },
                city,
                { city = it },
                addressLine,
                { addressLine = it },
                postalCode,
                { postalCode = it },
                customerPhone,
                customerName,
            )
        }
        item {
            CheckoutCartSection(checkout, cart)
        }
        item {
            CheckoutPaymentSection(
                store,
                selectedPaymentProvider,
                { selectedPaymentProvider = it },
                checkout,
            )
        }
        item {
            CheckoutOrderSection(
                quote,
                checkout,
                store,
                checkoutPayload,
                cart,
                selectedPaymentProvider,
                token,
            )
        }
    }
}

/**
 * Missing keys, JSON nulls and the literal text "null" all come back as an empty string, so
 * callers only ever need blank checks.
 */
private fun JSONObject.optional(key: String): String =
    takeIf { it.has(key) && !it.isNull(key) }?.optString(key)
        ?.takeIf { it != "null" }.orEmpty()

/**
 * Entries that are not JSON objects are dropped rather than failing, so the list can be shorter
 * than the array.
 */
private fun JSONArray.asAddresses(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

private fun displayMoney(value: Double, currency: String = "IRT"): String {
    // Integer format drops the fraction by rounding, so 1234.6 shows as 1235. "IRR" is labelled as
    // rial, and every other currency as toman.
    val number = NumberFormat.getIntegerInstance(Locale.forLanguageTag("fa-IR")).format(value)
    return "$number ${if (currency == "IRR") "ریال" else "تومان"}"
}

@Composable
private fun CheckoutCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                color = orderInk,
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            content()
        }
    }
}

@Composable
private fun CheckoutInput(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = false,
        maxLines = 3,
        shape = RoundedCornerShape(14.dp),
    )
}

@Composable
private fun CheckoutNote(text: String, error: Boolean = false) {
    Text(
        text,
        color = if (error) orderPink else orderMuted,
        fontSize = 12.sp,
    )
}
