/*
 * Shows either the sign-in content or, once a session exists, the customer's account as a
 * scrolling list. The account view model is fetched again each time the token changes. The account
 * tabs read sections from that model's snapshot by key. Every change goes through one `write`
 * callback that passes the session token to `account.submit`. Buttons that write are disabled
 * while `account.busy` is true, so each tab sends one request at a time. When the account model
 * reports an expired session, the panel clears account data and store customer data, then logs
 * out.
 */
package ir.bradedex.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.bradedex.app.account.AccountSection
import ir.bradedex.app.account.CustomerAccountContract
import ir.bradedex.app.account.CustomerAccountViewModel
import ir.bradedex.app.auth.CustomerAuthViewModel
import ir.bradedex.app.data.orEmptyObjects
import org.json.JSONObject

/**
 * The Account tab: sign-in while signed out; signed in, the sections of CustomerAccountContract
 * under the AccountTab tabs, with the writes the contract allows, and sign-out.
 */
@Composable
fun NativeCustomerAccountPanel(store: NativeStorefrontViewModel, auth: CustomerAuthViewModel) {
    // The rest of the panel needs a token, so a missing session returns early. The account view
    // model is created only once the customer is signed in.
    val session = auth.session
    if (session == null) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { CustomerLoginContent(auth) }
        return
    }
    // `viewModel()` takes the model from the nearest ViewModelStoreOwner, so its snapshot and
    // flags survive recomposition and are not rebuilt by it.
    val account: CustomerAccountViewModel = viewModel()
    val token = session.accessToken
    // Loaded anew each time the panel opens, so an order placed in checkout shows in the orders.
    LaunchedEffect(token) { account.refresh(token) }
    // An expired session signs the customer out and clears their data, as the checkout does.
    LaunchedEffect(account.sessionExpired) {
        // The effect also runs when the flag turns false, so this check keeps the clearing to the
        // true case. If `logout` leaves `auth.session` null, the next composition takes the
        // sign-in branch above.
        if (account.sessionExpired) {
            account.clear()
            store.clearCustomerData()
            auth.logout()
        }
    }
    // `rememberSaveable` keeps the chosen tab across configuration changes. A fresh panel opens on
    // Overview.
    var tab by rememberSaveable { mutableStateOf(AccountTab.Overview) }
    val snapshot = account.snapshot
    // Every tab writes through this one closure, which binds the current token. Its shape matches
    // `AccountWrite` below.
    val write = { path: String, method: String, body: JSONObject? -> account.submit(token, path, method, body) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row {
                // `trim` drops the trailing space when the stored customer name is empty, so the
                // greeting is just the greeting word.
                Text("سلام ${session.customerName}".trim(), Modifier.weight(1f), color = orderInk, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                // Account data is cleared before `logout`, so the next sign-in does not see the
                // previous customer's snapshot.
                TextButton(onClick = { account.clear(); auth.logout() }) { Text("خروج از حساب") }
            }
        }
        item {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The arguments are, in order: selected, onClick, label.
                AccountTab.entries.forEach { entry -> FilterChip(tab == entry, { tab = entry }, { Text(entry.label) }) }
            }
        }
        // The spinner, the error card and the tab content are separate items, so an error and an
        // earlier snapshot can show together.
        if (account.loading) item { CircularProgressIndicator(Modifier.size(24.dp)) }
        account.error?.let { message ->
            item {
                CheckoutNote(message, true)
                // Retry reloads the whole snapshot with the same token.
                OutlinedButton(onClick = { account.refresh(token) }) { Text("تلاش دوباره") }
            }
        }
        // Until the first snapshot arrives, nothing is drawn below the tab row.
        if (snapshot != null) when (tab) {
            AccountTab.Overview -> overview(snapshot.get("profile"), snapshot.get("orders"), snapshot.get("wallet"), snapshot.get("loyalty"))
            AccountTab.Orders -> orders(snapshot.get("orders"))
            AccountTab.Notifications -> notifications(snapshot.get("notifications"), account.busy, write)
            AccountTab.Favorites -> favorites(snapshot.get("favorites"), snapshot.get("article-favorites"), account.busy, write)
            AccountTab.Support -> support(snapshot.get("support/messages"), account.busy, write)
            // The profile phone is passed down as the fallback phone for new addresses. It is
            // empty when the profile section is missing.
            AccountTab.Addresses -> addresses(snapshot.get("addresses"), snapshot.profile()?.optional("phone").orEmpty(), account.busy, write)
            AccountTab.Wallet -> wallet(snapshot.get("wallet"))
            AccountTab.Loyalty -> loyalty(snapshot.get("loyalty"), account.busy, write)
            AccountTab.Profile -> profile(snapshot.get("profile"), account.busy, write)
        }
    }
}

/**
 * Path, HTTP method and optional JSON body. Favorites and addresses append an item id to the path,
 * for example `addresses/<id>`.
 */
private typealias AccountWrite = (path: String, method: String, body: JSONObject?) -> Unit

/** A section's own card: its error when it failed to load, else its content. */
private fun LazyListScope.section(key: String, section: AccountSection, content: @Composable (AccountSection) -> Unit) {
    // One list item per section. Its card title comes from `CustomerAccountContract.label(key)`,
    // so the key must be a contract key.
    item {
        CheckoutCard(CustomerAccountContract.label(key)) {
            // A section that failed to load shows its own error, or a fixed text when it has none.
            // Other sections still render.
            if (section.available) content(section) else CheckoutNote(section.error ?: "این بخش دریافت نشده است.", true)
        }
    }
}

private fun LazyListScope.overview(profile: AccountSection, orders: AccountSection, wallet: AccountSection, loyalty: AccountSection) {
    section("profile", profile) { s ->
        val p = s.objectValue ?: JSONObject()
        // Blank name parts are filtered out before joining, so a lone first or last name has no
        // stray space.
        Text(listOf(p.optional("firstName"), p.optional("lastName")).filter(String::isNotBlank).joinToString(" "), color = orderInk, fontWeight = FontWeight.Bold)
        Text(p.optional("phone"), color = orderMuted)
    }
    section("orders", orders) { s -> CheckoutNote("${s.arrayValue?.length() ?: 0} سفارش") }
    // The `?: 0.0` covers only a missing wallet object. A balance read from a present object goes
    // straight to `displayMoney`.
    section("wallet", wallet) { s -> CheckoutNote("موجودی: ${displayMoney(s.objectValue?.optDouble("balance") ?: 0.0, s.objectValue?.optional("currencyCode").orEmpty())}") }
    section("loyalty", loyalty) { s -> CheckoutNote("${s.objectValue?.optInt("points") ?: 0} امتیاز") }
}

private fun LazyListScope.orders(orders: AccountSection) = section("orders", orders) { s ->
    val list = s.arrayValue.orEmptyObjects()
    // The empty note is shown, and the loop below then adds nothing.
    if (list.isEmpty()) CheckoutNote("هنوز سفارشی ثبت نشده است.")
    list.forEach { order ->
        Text("سفارش ${order.optional("orderNumber")}", color = orderInk, fontWeight = FontWeight.Bold)
        CheckoutNote("${displayMoney(order.optDouble("payableTotal"), order.optional("currencyCode"))} • ${order.optional("status")}")
    }
}

private fun LazyListScope.notifications(notifications: AccountSection, busy: Boolean, write: AccountWrite) = section("notifications", notifications) { s ->
    val list = s.arrayValue.orEmptyObjects()
    if (list.isEmpty()) CheckoutNote("اعلانی ندارید.")
    list.forEach { n ->
        Text((if (n.optBoolean("isRead")) "" else "● ") + n.optional("title"), color = orderInk, fontWeight = FontWeight.Bold)
        CheckoutNote(n.optional("body"))
        // The notification id goes into the path and the POST carries no body.
        if (!n.optBoolean("isRead")) TextButton(onClick = { write("notifications/${n.optional("id")}/read", "POST", null) }, enabled = !busy) { Text("خوانده شد") }
    }
    // Read-all is offered only while at least one notification is unread.
    if (list.any { !it.optBoolean("isRead") }) OutlinedButton(onClick = { write("notifications/read-all", "POST", null) }, enabled = !busy) { Text("خواندن همه") }
}

private fun LazyListScope.favorites(products: AccountSection, articles: AccountSection, busy: Boolean, write: AccountWrite) {
    // Both sections share this layout. Each key is the card's label key and also the DELETE path
    // prefix, so a removal goes to `<key>/<id>`.
    listOf("favorites" to products, "article-favorites" to articles).forEach { (key, section) ->
        section(key, section) { s ->
            val list = s.arrayValue.orEmptyObjects()
            if (list.isEmpty()) CheckoutNote("موردی ذخیره نشده است.")
            list.forEach { item ->
                Row {
                    // Product entries carry `name`; when it is blank, the `title` field is shown
                    // instead.
                    Text(item.optional("name").ifBlank { item.optional("title") }, Modifier.weight(1f), color = orderInk)
                    TextButton(onClick = { write("$key/${item.optional("id")}", "DELETE", null) }, enabled = !busy) { Text("حذف") }
                }
            }
        }
    }
}

private fun LazyListScope.support(messages: AccountSection, busy: Boolean, write: AccountWrite) = section("support/messages", messages) { s ->
    s.arrayValue.orEmptyObjects().forEach { m ->
        Text((if (m.optBoolean("fromCustomer")) "شما: " else "فروشگاه: ") + m.optional("body"), color = if (m.optBoolean("fromCustomer")) orderInk else orderMuted)
    }
    // The draft survives recomposition and configuration changes.
    var text by rememberSaveable { mutableStateOf("") }
    CheckoutInput(text, { text = it }, "پیام شما")
    // The field is cleared as soon as the write is handed off, not when the server accepts it,
    // because `write` returns nothing. A draft that is only whitespace cannot be sent.
    Button(onClick = { write("support/messages", "POST", JSONObject().put("body", text.trim())); text = "" }, enabled = !busy && text.isNotBlank()) { Text("ارسال پیام") }
}

/**
 * `editing` holds the id of the address in the form. The empty string means a new address.
 */
private fun LazyListScope.addresses(addresses: AccountSection, phone: String, busy: Boolean, write: AccountWrite) = section("addresses", addresses) { s ->
    var editing by rememberSaveable { mutableStateOf("") }
    val list = s.arrayValue.orEmptyObjects()
    if (list.isEmpty()) CheckoutNote("نشانی‌ای ثبت نشده است.")
    list.forEach { a ->
        Text(a.optional("label") + if (a.optBoolean("isDefault")) " • پیش‌فرض" else "", color = orderInk, fontWeight = FontWeight.Bold)
        CheckoutNote(listOf(a.optional("province"), a.optional("city"), a.optional("addressLine1"), a.optional("recipientName")).filter(String::isNotBlank).joinToString("، "))
        Row {
            TextButton(onClick = { editing = a.optional("id") }, enabled = !busy) { Text("ویرایش") }
            TextButton(onClick = { write("addresses/${a.optional("id")}", "DELETE", null) }, enabled = !busy) { Text("حذف") }
        }
    }
    // The form falls back to a new address when `editing` is empty or its id has left the list,
    // for example after a delete.
    val current = list.firstOrNull { it.optional("id") == editing }
    val fields = listOf("label" to "عنوان نشانی", "recipientName" to "نام گیرنده", "province" to "استان", "city" to "شهر", "addressLine1" to "نشانی دقیق", "postalCode" to "کد پستی")
    // Keyed on `editing` and `list`: picking another address or receiving a reloaded list refills
    // the fields from `current`, which discards unsaved typing.
    val values = remember(editing, list) { fields.map { (key, _) -> mutableStateOf(current?.optional(key).orEmpty()) } }
    Text(if (current == null) "نشانی جدید" else "ویرایش نشانی", color = orderInk, fontWeight = FontWeight.Bold)
    // `values` is indexed in step with `fields`, so reordering one list without the other mixes up
    // the fields.
    fields.forEachIndexed { index, (_, label) -> CheckoutInput(values[index].value, { values[index].value = it }, label) }
    Button(
        onClick = {
            val body = JSONObject().put("phone", current?.optional("phone")?.ifBlank { null } ?: phone).put("countryCode", "IR")
                .put("isDefault", current?.optBoolean("isDefault") ?: list.isEmpty())
            fields.forEachIndexed { index, (key, _) -> body.put(key, values[index].value.trim()) }
            if (current == null) write("addresses", "POST", body) else write("addresses/$editing", "PUT", body)
            editing = ""
        },
        enabled = !busy && listOf(1, 2, 3, 4).all { values[it].value.isNotBlank() },
    ) { Text(if (current == null) "ذخیره نشانی" else "ذخیره تغییرات") }
}

private fun LazyListScope.wallet(wallet: AccountSection) = section("wallet", wallet) { s ->
    val w = s.objectValue ?: JSONObject()
    // Here a missing balance is read with a default of 0.0.
    Text("موجودی: ${displayMoney(w.optDouble("balance", 0.0), w.optional("currencyCode"))}", color = orderInk, fontWeight = FontWeight.Bold)
    // Every transaction is shown in the wallet's currency code, not a code of its own.
    w.optJSONArray("transactions").orEmptyObjects().forEach { t -> CheckoutNote("${t.optional("description")}: ${displayMoney(t.optDouble("amount"), w.optional("currencyCode"))}") }
}

private fun LazyListScope.loyalty(loyalty: AccountSection, busy: Boolean, write: AccountWrite) = section("loyalty", loyalty) { s ->
    val points = s.objectValue?.optInt("points") ?: 0
    Text("$points امتیاز", color = orderInk, fontWeight = FontWeight.Bold)
    // Redeeming sends an empty JSON object and is offered only with a positive point total.
    Button(onClick = { write("loyalty/redeem", "POST", JSONObject()) }, enabled = !busy && points > 0) { Text("تبدیل امتیاز به اعتبار کیف پول") }
}

private fun LazyListScope.profile(profile: AccountSection, busy: Boolean, write: AccountWrite) = section("profile", profile) { s ->
    val p = s.objectValue ?: JSONObject()
    // Each field is keyed on the server value. A reload that brings a different value resets the
    // field to it; an unchanged value keeps the user's edits.
    var first by rememberSaveable(p.optional("firstName")) { mutableStateOf(p.optional("firstName")) }
    var last by rememberSaveable(p.optional("lastName")) { mutableStateOf(p.optional("lastName")) }
    var email by rememberSaveable(p.optional("email")) { mutableStateOf(p.optional("email")) }
    CheckoutNote(p.optional("phone"))
    CheckoutInput(first, { first = it }, "نام")
    CheckoutInput(last, { last = it }, "نام خانوادگی")
    CheckoutInput(email, { email = it }, "ایمیل")
    // A blank email is sent as JSON null, not as an empty string. Saving needs a first name.
    Button(
        onClick = { write("profile", "PUT", JSONObject().put("firstName", first.trim()).put("lastName", last.trim()).put("email", email.trim().ifBlank { JSONObject.NULL })) },
        enabled = !busy && first.isNotBlank(),
    ) { Text("ذخیره اطلاعات") }
}
