/*
 * Talks to the shop's checkout HTTP API: it lists payment methods, fetches shipping options and
 * price quotes for verified cart lines, places an order and starts its payment. Every public
 * method switches to the IO dispatcher and goes through execute, which sends a GET when there is
 * no payload and a JSON POST otherwise, and returns the raw body text or throws IOException. The
 * public methods then parse that text into domain objects, dropping entries that do not parse.
 * startPayment needs the OrderReceipt that createOrder returns.
 */
package ir.bradedex.app.data

import java.io.IOException
import java.net.URI
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class NativeCheckoutApi {
    /**
     * Redirects are not followed, so a 3xx reply reaches execute as unsuccessful and throws
     * instead of landing on another URL; the 35-second call timeout bounds the whole exchange.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS)
        .callTimeout(35, TimeUnit.SECONDS).build()

    /**
     * Blocking call, so it must run off the main thread, as the public methods ensure. A failed
     * require throws IllegalArgumentException, not IOException, so callers catching only
     * IOException will not catch it.
     */
    private fun execute(
        action: String,
        payload: JSONObject? = null,
        idempotencyKey: String? = null,
        token: String? = null,
    ): String {
        // Only the known checkout endpoints may be called.
        require(action in setOf("payment-methods", "quote", "shipping-options", "orders", "payment-start"))
        val url = "https://shop.example/api/checkout/$action"
        require(SitePolicy.allowUrl(url))
        val builder = Request.Builder().url(url).header("Accept", "application/json").header("Cache-Control", "no-store")
        if (payload == null) builder.get() else builder.post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        idempotencyKey?.let { builder.header("Idempotency-Key", it) }
        // A null or blank token sends no Authorization header at all.
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        // A non-2xx status, such as 409, becomes an IOException whose user-facing message includes
        // the code.
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("در حال حاضر انجام این مرحله از خرید امکان\u200cپذیر نیست. (خطا ${response.code})")
            // A missing Content-Type counts as empty and is rejected; any value containing "json"
            // in any case passes, such as "application/problem+json".
            if (!(response.header("Content-Type") ?: "").contains("json", true)) throw IOException("پاسخ فروشگاه معتبر نبود. دوباره تلاش کنید.")
            return response.body?.string() ?: throw IOException("پاسخ فروشگاه دریافت نشد.")
        }
    }

    /**
     * A body that is not a JSON array throws JSONException; array entries that are not objects or
     * have a blank provider are skipped, and the name falls back to the provider.
     */
    suspend fun paymentMethods(): List<PaymentOption> = withContext(Dispatchers.IO) {
        val array = JSONArray(execute("payment-methods"))
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val provider = item.optString("provider")
            if (provider.isBlank()) null else PaymentOption(provider, item.optString("name", provider), item.optString("description"), item.optString("paymentMode"))
        }
    }

    /**
     * Keeps line order and sends each line's variant id, quantity and unit price.
     */
    private fun itemsJson(lines: List<VerifiedCheckoutLine>): JSONArray = JSONArray().apply {
        lines.forEach { put(JSONObject().put("productVariantId", it.variantId).put("quantity", it.quantity).put("expectedUnitPrice", it.unitPrice)) }
    }

    suspend fun shippingOptions(lines: List<VerifiedCheckoutLine>, address: CheckoutAddress): List<ShippingChoice> = withContext(Dispatchers.IO) {
        // Both checks run before any network call, so invalid input never reaches the server.
        require(CheckoutSafety.canPlaceOrder(lines, true) && address.valid())
        val body = JSONObject().put("items", itemsJson(lines)).put("shippingDestination", JSONObject().put("countryCode", address.countryCode).put("province", address.province).put("city", address.city)).put("promotionCode", JSONObject.NULL)
        // A missing or non-array "options" field yields an empty list rather than an error.
        val options = JSONObject(execute("shipping-options", body)).optJSONArray("options") ?: return@withContext emptyList()
        (0 until options.length()).mapNotNull { index ->
            val item = options.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("shippingMethodId")
            // The id must fully match 36 hex digits or hyphens, the length of a canonical UUID
            // string; other entries are skipped, and a missing shippingTotal becomes NaN.
            if (!id.matches(Regex("[0-9a-fA-F-]{36}"))) null else ShippingChoice(id, item.optString("shippingMethodName"), item.optDouble("shippingTotal"), item.optBoolean("isPostpaid"))
        }
    }

    suspend fun requestQuote(
        lines: List<VerifiedCheckoutLine>,
        address: CheckoutAddress?,
        shippingMethodId: String?,
        paymentProvider: String?,
    ): JSONObject = withContext(Dispatchers.IO) {
        require(CheckoutSafety.canPlaceOrder(lines, true))
        val destination = address?.let {
            JSONObject().put("countryCode", it.countryCode).put("province", it.province).put("city", it.city)
        } ?: JSONObject.NULL
        val body = JSONObject().put("items", itemsJson(lines)).put("promotionCode", JSONObject.NULL)
            .put("shippingMethodId", shippingMethodId ?: JSONObject.NULL)
            .put("paymentProvider", paymentProvider ?: JSONObject.NULL)
            .put("shippingDestination", destination)
        // Returns the whole quote object unparsed for the caller to read.
        JSONObject(execute("quote", body))
    }

    /**
     * The default idempotency key is a new UUID on every call, so a retry must pass the same key
     * explicitly to repeat the header.
     */
    suspend fun createOrder(
        lines: List<VerifiedCheckoutLine>,
        address: CheckoutAddress?,
        shippingMethodId: String?,
        paymentProvider: String,
        token: String,
        quoteConfirmed: Boolean,
        idempotencyKey: String = UUID.randomUUID().toString(),
    ): OrderReceipt = withContext(Dispatchers.IO) {
        CheckoutSafety.requireLiveOrderAllowed(lines, quoteConfirmed)
        require(!address?.customerName.isNullOrBlank() && !address?.customerPhone.isNullOrBlank() && token.isNotBlank())
        require((address == null || address.valid()) && paymentProvider.isNotBlank())
        // For a blank postalCode, put with null removes the key in org.json, so the field is left
        // out rather than sent as null.
        val shippingAddress = address?.let {
            JSONObject().put("recipientName", it.recipientName).put("phone", it.recipientPhone).put("countryCode", it.countryCode)
                .put("province", it.province).put("city", it.city).put("postalCode", it.postalCode.ifBlank { null })
                .put("addressLine1", it.street).put("addressLine2", JSONObject.NULL)
        } ?: JSONObject.NULL
        val body = JSONObject().put("customerName", address?.customerName).put("customerEmail", address?.email ?: JSONObject.NULL)
            .put("customerPhone", address?.customerPhone).put("items", itemsJson(lines)).put("shippingAddress", shippingAddress)
            .put("promotionCode", JSONObject.NULL).put("shippingMethodId", shippingMethodId ?: JSONObject.NULL)
            .put("paymentProvider", paymentProvider).put("paymentMethod", JSONObject.NULL).put("useWallet", false)
        val result = JSONObject(execute("orders", body, idempotencyKey, token))
        // getString and getDouble throw JSONException if any of these fields is missing.
        OrderReceipt(result.getString("orderId"), result.getString("orderNumber"), result.getDouble("payableTotal"), result.getString("currencyCode"))
    }

    suspend fun startPayment(
        receipt: OrderReceipt,
        provider: String,
        paymentKey: String?,
    ): StartedPayment = withContext(Dispatchers.IO) {
        // paymentKey is sent as the Idempotency-Key header; no Authorization header is sent here.
        val result = JSONObject(execute("payment-start", JSONObject().put("orderId", receipt.id).put("provider", provider), paymentKey))
        // Both a blank value and the literal text "null" count as having no redirect.
        val redirect = result.optString("redirectUrl").takeUnless { it.isBlank() || it == "null" }
        // A gateway redirect must be plain HTTPS to a named, non-local host.
        val safeRedirect = redirect == null || runCatching {
            val uri = URI(redirect)
            uri.scheme.equals("https", true) && !uri.host.isNullOrBlank() && uri.userInfo == null &&
                (uri.port == -1 || uri.port == 443) && !uri.host.equals("localhost", true) &&
                !uri.host.matches(Regex("[0-9.]+"))
        }.getOrDefault(false)
        // A response with no redirect is accepted.
        if (!safeRedirect) throw IOException("آدرس درگاه پرداخت معتبر نیست.")
        // redirectMethod defaults to GET, and blank instructions become null.
        StartedPayment(
            paymentId = result.optString("paymentId"),
            isOffline = result.optBoolean("isOffline"),
            instructions = result.optString("instructions").takeIf { it.isNotBlank() },
            url = redirect,
            method = result.optString("redirectMethod", "GET"),
            status = result.optString("status"),
        )
    }
}
