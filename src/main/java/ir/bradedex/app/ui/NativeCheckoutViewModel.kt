/*
 * Runs a checkout for the native cart. It first loads the variants of each distinct product and
 * records which in-stock variant is chosen for each one. It then gets shipping options and a
 * priced quote from the server, places the order, and starts payment when something is left to
 * pay. The Compose state fields show progress, errors and results to the UI. After each successful
 * quote, quoteKey stores a signature of the lines, address, provider and shipping method that were
 * priced. canConfirm compares that signature with the current inputs, so any edit blocks
 * confirmation until a new estimate is made. The expected call order is bind, loadCart,
 * chooseVariant, estimate (optionally changeShipping), then confirmOrder.
 */
package ir.bradedex.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.bradedex.app.data.CheckoutAddress
import ir.bradedex.app.data.CheckoutSafety
import ir.bradedex.app.data.NativeCheckoutApi
import ir.bradedex.app.data.OrderReceipt
import ir.bradedex.app.data.PublishedProductRepository
import ir.bradedex.app.data.PublishedProductVariants
import ir.bradedex.app.data.ShippingChoice
import ir.bradedex.app.data.StartedPayment
import ir.bradedex.app.data.VerifiedCheckoutLine
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Checkout state for the native cart. The quote is requested again from the server before an
 * order is confirmed.
 */
internal class NativeCheckoutViewModel : ViewModel() {
    private val productRepo = PublishedProductRepository()
    private val api = NativeCheckoutApi()
    /**
     * Set by bind. loadCart stops storing fetched products while it is blank, and confirmOrder
     * runs only for a matching token.
     */
    private var sessionToken: String? = null
    /**
     * Created on the first createOrder attempt. It is reused by later attempts until invalidate
     * (with no receipt) or reset clears it, so retries send the same key.
     */
    private var orderKey: String? = null

    /**
     * Both maps are keyed by product path; choices maps a path to the chosen variant id.
     */
    val verified = mutableStateMapOf<String, PublishedProductVariants>()
    val choices = mutableStateMapOf<String, String>()
    val shipping = mutableStateListOf<ShippingChoice>()
    var chosenShipping by mutableStateOf("")
        private set
    var variantsLoading by mutableStateOf(false)
        private set
    var quoteLoading by mutableStateOf(false)
        private set
    var purchasing by mutableStateOf(false)
        private set
    var variantsError by mutableStateOf<String?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var quote by mutableStateOf<JSONObject?>(null)
        private set
    /**
     * Signature of the inputs behind the current quote; it is empty whenever no usable quote
     * exists.
     */
    private var quoteKey = ""
    var receipt by mutableStateOf<OrderReceipt?>(null)
        private set
    var payment by mutableStateOf<StartedPayment?>(null)
        private set
    /**
     * Once set, canConfirm stays false until reset, because an order may already exist.
     */
    var uncertainOrderOutcome by mutableStateOf(false)
        private set

    fun bind(token: String) {
        // Rebinding the same token keeps all state; a different token wipes it.
        if (token == sessionToken) return
        sessionToken = token
        reset()
    }

    fun reset() {
        verified.clear(); choices.clear(); shipping.clear(); chosenShipping = ""
        variantsLoading = false; quoteLoading = false; purchasing = false
        variantsError = null; error = null; quote = null; quoteKey = ""
        receipt = null; payment = null; uncertainOrderOutcome = false; orderKey = null
    }

    fun loadCart(lines: List<NativeCartLine>) {
        // The loading guard stops a second fetch loop from running alongside one already in
        // progress.
        if (lines.isEmpty() || variantsLoading) return
        val required = lines.map { it.product.path }.distinct()
        if (required.size > 12) {
            variantsError = "حداکثر ۱۲ نوع کالا را می‌توانید هم‌زمان سفارش دهید."
            return
        }
        val requiredSet = required.toSet()
        // Drops data for products that left the cart. For example, if the cart changes from paths
        // A,B to A,C, the entries for B are removed and only C is fetched.
        verified.keys.retainAll(requiredSet)
        choices.keys.retainAll(requiredSet)
        if (required.all { verified.containsKey(it) }) return
        variantsLoading = true; variantsError = null
        viewModelScope.launch {
            try {
                required.forEach { path ->
                    if (verified.containsKey(path)) return@forEach
                    val fetched = productRepo.fetch(path)
                    // Leaves the loop without storing when no session is bound; finally still
                    // clears variantsLoading.
                    if (sessionToken.isNullOrBlank()) return@launch
                    verified[path] = fetched
                    val available = fetched.variants.filter { it.inStock }
                    // Auto-selects a variant only when exactly one is in stock; otherwise the user
                    // must call chooseVariant.
                    if (available.size == 1) choices[path] = available.single().id
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                variantsError = exception.message ?: "اطلاعات یکی از کالاهای سبد در دسترس نیست."
            } finally {
                variantsLoading = false
            }
        }
    }

    fun chooseVariant(path: String, id: String) {
        // Accepts only an in-stock variant of a product that has already been loaded, and any
        // accepted change discards the current quote.
        if (verified[path]?.variants?.any { it.id == id && it.inStock } == true) {
            choices[path] = id
            invalidate()
        }
    }

    fun verifiedLines(cart: List<NativeCartLine>): List<VerifiedCheckoutLine>? {
        // Rejects an empty cart, more than 12 lines, or two lines for the same path. Any line
        // without a matching in-stock chosen variant makes the whole call return null through the
        // return inside the map lambda.
        if (cart.isEmpty() || cart.size > 12 || cart.map { it.product.path }.distinct().size != cart.size) return null
        val result = cart.map { line ->
            val variant = verified[line.product.path]?.variants.orEmpty()
                .firstOrNull { it.id == choices[line.product.path] && it.inStock }
                ?: return null
            VerifiedCheckoutLine(variant.id, line.quantity, variant.price)
        }
        // The built lines are kept only if CheckoutSafety.canPlaceOrder accepts them.
        return result.takeIf { CheckoutSafety.canPlaceOrder(it, true) }
    }

    fun invalidate() {
        shipping.clear(); chosenShipping = ""; quote = null
        quoteKey = ""; error = null
        // After a receipt exists, the order key is kept.
        if (receipt == null) orderKey = null
    }

    /**
     * Joins each line as variantId:quantity:unitPrice with "|", then appends every address field,
     * the provider and the method, each part after "#". Changing any of these values changes the
     * signature.
     */
    private fun signature(lines: List<VerifiedCheckoutLine>, address: CheckoutAddress, provider: String, method: String) =
        lines.joinToString("|") { "${it.variantId}:${it.quantity}:${it.unitPrice}" } +
            "#${address.countryCode}:${address.province}:${address.city}:${address.street}:${address.customerName}:${address.customerPhone}:${address.recipientName}:${address.recipientPhone}" +
            "#$provider#$method"

    private fun checkQuote(result: JSONObject, lines: List<VerifiedCheckoutLine>) {
        val total = result.optDouble("grandTotal", Double.NaN)
        // A missing grandTotal reads as NaN and fails require. The resulting exception lands in
        // the caller's catch and becomes the error text.
        require(!total.isNaN() && !total.isInfinite() && total >= 0.0)
        val rows = result.optJSONArray("items") ?: error("No priced lines")
        // The row count must equal the line count, and each line needs some row with the same
        // variant id and quantity and a unitPrice of at least 0.
        require(rows.length() == lines.size && lines.all { line -> (0 until rows.length()).any { index -> val row = rows.optJSONObject(index); row != null && row.optString("productVariantId") == line.variantId && row.optInt("quantity") == line.quantity && row.optDouble("unitPrice", -1.0) >= 0.0 } })
    }

    fun estimate(cart: List<NativeCartLine>, address: CheckoutAddress, provider: String) {
        // No re-estimate runs while a request is in flight or after an order exists.
        if (quoteLoading || purchasing || receipt != null) return
        val lines = verifiedLines(cart)
        if (lines == null || !address.valid() || provider.isBlank()) {
            error = "اطلاعات کالا، نشانی یا روش پرداخت را کامل کنید."
            return
        }
        quoteLoading = true; error = null; quote = null; quoteKey = ""
        viewModelScope.launch {
            try {
                // Only a cart with a product of kind "Physical" asks for shipping options; other
                // carts send a null address and method.
                val physical = cart.any { verified[it.product.path]?.kind == "Physical" }
                val methods = if (physical) api.shippingOptions(lines, address) else emptyList()
                shipping.clear(); shipping.addAll(methods)
                if (physical && methods.isEmpty()) error("برای این نشانی، روش ارسال فعالی پیدا نشد.")
                // The first option is preselected, and a blank method is sent as null.
                val method = methods.firstOrNull()?.id.orEmpty()
                val result = api.requestQuote(lines, if (physical) address else null, method.ifBlank { null }, provider)
                checkQuote(result, lines)
                // These are set only after checkQuote passes, so quoteKey always describes the
                // quote that was validated.
                chosenShipping = method; quote = result; quoteKey = signature(lines, address, provider, method)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                error = exception.message?.takeIf { it.isNotBlank() } ?: "محاسبه مبلغ سفارش انجام نشد."; quote = null; quoteKey = ""
            } finally {
                quoteLoading = false
            }
        }
    }

    fun changeShipping(cart: List<NativeCartLine>, address: CheckoutAddress, provider: String, id: String) {
        // The id must be one of the options listed by the last estimate.
        if (quoteLoading || purchasing || shipping.none { it.id == id }) return
        val lines = verifiedLines(cart) ?: return
        quoteLoading = true; quote = null; quoteKey = ""; error = null
        viewModelScope.launch {
            try {
                val result = api.requestQuote(lines, address, id, provider)
                checkQuote(result, lines)
                chosenShipping = id; quote = result; quoteKey = signature(lines, address, provider, id)
            } catch (exception: Exception) {
                error = exception.message ?: "محاسبه هزینه ارسال انجام نشد."
            } finally {
                quoteLoading = false
            }
        }
    }

    fun canConfirm(cart: List<NativeCartLine>, address: CheckoutAddress, provider: String): Boolean {
        val lines = verifiedLines(cart) ?: return false
        // The final check that the quoteKey signature matches means any edit to the address,
        // provider, lines or method since quoting returns false.
        return !quoteLoading && !purchasing && receipt == null && !uncertainOrderOutcome && quote != null && quoteKey == signature(lines, address, provider, chosenShipping)
    }

    fun confirmOrder(cart: List<NativeCartLine>, address: CheckoutAddress, provider: String, token: String) {
        if (token != sessionToken || !canConfirm(cart, address, provider)) return
        val lines = verifiedLines(cart) ?: return
        val reviewed = quote ?: return
        purchasing = true; error = null
        viewModelScope.launch {
            try {
                val physical = cart.any { verified[it.product.path]?.kind == "Physical" }
                // Prices again just before ordering. A change in total or currency replaces the
                // quote and its key and asks the user to confirm once more.
                val refreshed = api.requestQuote(lines, if (physical) address else null, chosenShipping.ifBlank { null }, provider)
                checkQuote(refreshed, lines)
                if (refreshed.optDouble("grandTotal") != reviewed.optDouble("grandTotal") || refreshed.optString("currencyCode") != reviewed.optString("currencyCode")) {
                    quote = refreshed; quoteKey = signature(lines, address, provider, chosenShipping)
                    error = "مبلغ سفارش تغییر کرده است. لطفاً مبلغ جدید را بررسی و دوباره تأیید کنید."
                    return@launch
                }
                // Reuses the stored key when a previous attempt got no answer.
                val key = orderKey ?: UUID.randomUUID().toString().also { orderKey = it }
                val created = try {
                    api.createOrder(lines, if (physical) address else null, chosenShipping.ifBlank { null }, provider, token, true, key)
                } catch (exception: Exception) {
                    // The order may have been placed even though no answer arrived.
                    uncertainOrderOutcome = true
                    // Rethrowing sends control to the outer catch, which shows the message that
                    // asks the user to check their orders.
                    throw exception
                }
                receipt = created
                // Payment starts only for a positive payable amount. If starting it fails, the
                // receipt stays, payment stays null and a message is shown.
                if (created.payableAmount > 0.0) payment = try {
                    api.startPayment(created, provider, UUID.randomUUID().toString())
                } catch (_: Exception) {
                    error = "سفارش ثبت شد. برای ادامه پرداخت، وضعیت آن را در سفارش‌های من ببینید."
                    null
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // The error text is set only when no receipt exists; once a receipt exists, a
                // later failure does not replace the message about the recorded order.
                if (receipt == null) error = if (uncertainOrderOutcome) {
                    "پاسخ ثبت سفارش دریافت نشد. لطفاً پیش از تلاش دوباره، سفارش‌های من را بررسی کنید."
                } else {
                    exception.message ?: "ثبت سفارش انجام نشد."
                }
            } finally {
                // Cleared on every path, including the early return after a price change.
                purchasing = false
            }
        }
    }
}
