/*
 * Builds the customer checkout screen. The checkout and account view models are bound to the
 * current access token, and an expired session resets all customer data and logs out. Cart
 * contents are sent for verification whenever they or the token change. Profile and saved
 * addresses from the account snapshot are merged with the typed form fields into a CheckoutAddress
 * payload, and a selected saved address takes priority over the typed fields. Once a receipt
 * exists, the list shows only the header and the receipt, and the cart is cleared.
 */
package ir.bradedex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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

/**
 * These colours are internal so that other checkout sections in this module can use the same
 * palette.
 */
internal val orderInk = Color(0xFF162642)

internal val orderMuted = Color(0xFF778399)

internal val orderPink = Color(0xFFEF2E60)

internal val orderSoft = Color(0xFFF2F5FC)

@Composable
fun NativeCustomerCheckout(
    store: NativeStorefrontViewModel,
    auth: CustomerAuthViewModel,
) {
    // viewModel() scopes both models to the current ViewModelStoreOwner, so they survive
    // recomposition instead of being recreated.
    val account: CustomerAccountViewModel = viewModel()
    val checkout: NativeCheckoutViewModel = viewModel()
    // The token is blank without a session. bind and ensureLoaded still get the blank value, but
    // the cart load below is skipped.
    val token = auth.session?.accessToken.orEmpty()
    val context = LocalContext.current
    // Each field is kept as a saveable MutableState holder, not just a delegated var. DeliveryItem
    // and the final section receive the holders and write into the same state this function reads.
    val selectedAddressIdState = rememberSaveable { mutableStateOf("") }
    var selectedAddressId by selectedAddressIdState
    val selectedPaymentProviderState = rememberSaveable { mutableStateOf("") }
    var selectedPaymentProvider by selectedPaymentProviderState
    val addressLabelState = rememberSaveable { mutableStateOf("خانه") }
    val receiverNameState = rememberSaveable { mutableStateOf("") }
    var receiverName by receiverNameState
    val provinceState = rememberSaveable { mutableStateOf("") }
    var province by provinceState
    val cityState = rememberSaveable { mutableStateOf("") }
    var city by cityState
    val addressLineState = rememberSaveable { mutableStateOf("") }
    var addressLine by addressLineState
    val postalCodeState = rememberSaveable { mutableStateOf("") }
    var postalCode by postalCodeState
    // Keyed on the token, so logging in or switching session rebinds checkout and reloads the
    // account.
    LaunchedEffect(token) {
        checkout.bind(token)
        account.ensureLoaded(token)
    }
    // The cleanup runs only when the flag turns true. It clears checkout, account and storefront
    // customer data before logging out.
    LaunchedEffect(account.sessionExpired) {
        if (account.sessionExpired) {
            checkout.reset()
            account.clear()
            store.clearCustomerData()
            auth.logout()
        }
    }
    val cart = store.cart.toList()
    // A string key such as "a:2|b:1" makes the effect rerun only when a path or quantity changes,
    // not whenever a new list instance appears.
    val cartKey = cart.joinToString("|") { "${it.product.path}:${it.quantity}" }
    LaunchedEffect(cartKey, token) { if (token.isNotBlank()) checkout.loadCart(cart) }
    // Keeps the provider valid. A blank selection, or one no longer among the methods, falls back
    // to the first method, or to blank if there are none.
    LaunchedEffect(store.checkoutMethods.toList()) {
        if (selectedPaymentProvider.isBlank() || store.checkoutMethods.none { it.provider == selectedPaymentProvider }) {
            selectedPaymentProvider = store.checkoutMethods.firstOrNull()?.provider.orEmpty()
        }
    }
    val snapshot = account.snapshot
    val profile = snapshot?.profile()
    // A null snapshot gives an empty list, and any array entries that are not objects are dropped.
    val addresses = snapshot?.addresses()?.asAddresses().orEmpty()
    // Blank name parts are filtered out, so a profile with only a first name yields that name with
    // no trailing space. Without a profile the name is "".
    val customerName = profile?.let {
        listOf(it.optional("firstName"), it.optional("lastName"))
            .filter(String::isNotBlank)
            .joinToString(" ")
    }.orEmpty()
    val customerPhone = profile?.optional("phone").orEmpty()
    // Reruns when the profile or the address ids change. It only fills an empty selection, so a
    // choice the user already made is kept. It prefers the isDefault address and otherwise takes
    // the first one.
    LaunchedEffect(profile?.optional("id"), addresses.joinToString { it.optional("id") }) {
        if (selectedAddressId.isBlank() && addresses.isNotEmpty()) {
            selectedAddressId = addresses.firstOrNull { it.optBoolean("isDefault") }?.optional("id")
                ?: addresses.first().optional("id")
        }
    }
    // Null when the id is blank or no longer matches an address; the payload then uses the typed
    // fields.
    val selectedAddress = addresses.firstOrNull { it.optional("id") == selectedAddressId }
    // There is no payload until the profile has loaded.
    val checkoutPayload = if (profile == null) null else {
        // With a saved address, its recipient name and phone are used, each falling back to the
        // profile value when blank. Without one, the typed receiver name or the customer name is
        // used, and the phone is always the customer's.
        val (resolvedReceiverName, resolvedReceiverPhone) = if (selectedAddress != null) {
            selectedAddress.optional("recipientName").ifBlank { customerName } to
                selectedAddress.optional("phone").ifBlank { customerPhone }
        } else {
            val receiver = receiverName.ifBlank { customerName }
            receiver to customerPhone
        }
        // The `?:` fallbacks fire only when no address is selected, because optional never returns
        // null. A selected address with a missing field therefore gives "" rather than the typed
        // value.
        CheckoutAddress(
            customerName = customerName,
            customerPhone = customerPhone,
            province = selectedAddress?.optional("province") ?: province,
            city = selectedAddress?.optional("city") ?: city,
            postalCode = selectedAddress?.optional("postalCode") ?: postalCode,
            street = selectedAddress?.optional("addressLine1") ?: addressLine,
            recipientName = resolvedReceiverName,
            recipientPhone = resolvedReceiverPhone,
            countryCode = selectedAddress?.optional("countryCode")?.ifBlank { null } ?: "IR",
            email = profile.optional("email").ifBlank { null },
        )
    }
    val quote = checkout.quote
    val receipt = checkout.receipt
    val payment = checkout.payment
    // Keyed on the receipt id, so the cart is cleared once per confirmed order rather than on
    // every recomposition.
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
        // return@LazyColumn stops adding items, so after an order the remaining sections are not
        // shown.
        if (receipt != null) {
            item {
                // The section object is rebuilt each composition, and its Item runs with that
                // object as receiver.
                with(ReceiptItem(receipt, payment, context, store)) { Item() }
            }
            return@LazyColumn
        }
        item {
            with(AccountItem(account, profile, token, customerName, customerPhone)) { Item() }
        }
        item {
            // State holders rather than values are passed, so edits made in the delivery section
            // reach the payload built above.
            with(
                DeliveryItem(
                    account,
                    snapshot,
                    token,
                    addresses,
                    selectedAddressIdState,
                    checkout,
                    addressLabelState,
                    receiverNameState,
                    provinceState,
                    cityState,
                    addressLineState,
                    postalCodeState,
                    customerPhone,
                    customerName,
                )
            ) { Item() }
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
            // Receives the payload, which is null until the profile loads, together with the
            // provider state holder so it can read or change the selection.
            with(
                NativeCustomerCheckoutItem(
                    quote,
                    checkout,
                    store,
                    checkoutPayload,
                    cart,
                    selectedPaymentProviderState,
                    token,
                )
            ) { Content() }
        }
    }
}

/**
 * Returns "" for a missing key, a JSON null or the literal text "null". optString turns non-string
 * values into text, for example the number 5 into "5".
 */
internal fun JSONObject.optional(key: String): String =
    takeIf { it.has(key) && !it.isNull(key) }?.optString(key)
        ?.takeIf { it != "null" }.orEmpty()

/**
 * Entries that are not objects are skipped, not turned into nulls.
 */
private fun JSONArray.asAddresses(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * The integer formatter for fa-IR drops the fractional part by rounding and applies that locale's
 * digits and grouping. Every currency other than "IRR", including the default, gets the toman
 * label.
 */
internal fun displayMoney(value: Double, currency: String = "IRT"): String {
    val number = NumberFormat.getIntegerInstance(Locale.forLanguageTag("fa-IR")).format(value)
    return "$number ${if (currency == "IRR") "ریال" else "تومان"}"
}

@Composable
internal fun CheckoutCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // This is a white rounded card. The title and the caller's content share one Column, so each
    // child gets the same 11dp spacing.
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
internal fun CheckoutInput(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // singleLine is false and maxLines is 3, so long text such as an address wraps up to three
    // lines. keyboardType lets a caller request a numeric keyboard.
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
internal fun CheckoutNote(text: String, error: Boolean = false) {
    // Error notes use the pink colour; all others use the muted one.
    Text(
        text,
        color = if (error) orderPink else orderMuted,
        fontSize = 12.sp,
    )
}

@Composable
private fun CheckoutHeader() {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("تکمیل خرید", color = orderInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        CheckoutNote("قیمت و موجودی هر کالا پیش از ثبت سفارش از صفحه همان کالا بررسی می‌شود.")
    }
}

/** Each cart line with its verified in-stock variants to choose from. */
@Composable
private fun CheckoutCartSection(checkout: NativeCheckoutViewModel, cart: List<NativeCartLine>) {
    CheckoutCard("کالاهای سفارش") {
        cart.forEach { line ->
            val path = line.product.path
            Text("${line.product.name} × ${line.quantity}", color = orderInk, fontWeight = FontWeight.Bold)
            // Verification results are keyed by product path. A null result means the line is not
            // verified yet, and nothing is shown under it.
            val verified = checkout.verified[path]
            // Only in-stock variants are offered as choices. An empty result shows a removal
            // notice instead.
            val available = verified?.variants.orEmpty().filter { it.inStock }
            when {
                verified == null -> Unit
                available.isEmpty() -> CheckoutNote("این کالا فعلاً موجود نیست؛ آن را از سبد حذف کنید.", true)
                else -> available.forEach { variant ->
                    FilterChip(
                        selected = checkout.choices[path] == variant.id,
                        onClick = { checkout.chooseVariant(path, variant.id) },
                        label = { Text("${variant.title} • ${displayMoney(variant.price)}") },
                    )
                }
            }
            // The prompt appears only when more than one in-stock variant exists and none is
            // chosen for this path.
            if (available.size > 1 && checkout.choices[path] == null) CheckoutNote("یکی از گزینه‌های این کالا را انتخاب کنید.")
        }
        if (checkout.variantsLoading) CircularProgressIndicator(Modifier.size(22.dp))
        checkout.variantsError?.let { message ->
            CheckoutNote(message, true)
            // The retry reloads verification with the cart as it stands in this composition.
            OutlinedButton(onClick = { checkout.loadCart(cart) }) { Text("تلاش دوباره") }
        }
    }
}

/** The store's payment methods; a change of method invalidates the quote. */
@Composable
private fun CheckoutPaymentSection(
    store: NativeStorefrontViewModel,
    provider: String,
    onProvider: (String) -> Unit,
    checkout: NativeCheckoutViewModel,
) {
    CheckoutCard("روش پرداخت") {
        // The spinner, the error with its retry, and the method chips can all show at once, since
        // each reads its own field.
        if (store.checkoutMethodsLoading) CircularProgressIndicator(Modifier.size(22.dp))
        store.checkoutMethodsError?.let { message ->
            CheckoutNote(message, true)
            OutlinedButton(onClick = store::retryCheckoutMethods) { Text("تلاش دوباره") }
        }
        store.checkoutMethods.forEach { method ->
            FilterChip(
                selected = provider == method.provider,
                onClick = {
                    if (provider != method.provider) {
                        onProvider(method.provider)
                        // The quote is dropped after the new provider is stored, because the quote
                        // depends on the chosen payment method.
                        checkout.invalidate()
                    }
                },
                label = { Text(method.name) },
            )
            // A blank description adds no note, so there is no empty gap.
            if (method.description.isNotBlank()) CheckoutNote(method.description)
        }
    }
}
