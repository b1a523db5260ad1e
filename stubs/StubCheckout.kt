/*
 * STAND-IN for the shop's checkout API (/api/checkout/...) and, at payment-start, a BILLING
 * STAND-IN: no payment is taken and every order stays unpaid. Payment and shipping methods come
 * from stubs/shop-data.json; quotes are computed from the items, the destination and the chosen
 * shipping; orders are stored in the customer's orders (the Idempotency-Key honoured).
 */
package stubs

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class StubCheckout(private val data: JSONObject, private val site: StubSite, private val accounts: StubAccounts) {
    private class Placed(val order: JSONObject, val customer: StubAccounts.Customer)

    private val methods = data.getJSONArray("shippingMethods").objects()
    private val payments = data.getJSONArray("paymentMethods").objects()
    private val orders = ConcurrentHashMap<String, Placed>()
    private val byKey = ConcurrentHashMap<String, JSONObject>()
    private var nextNumber = 1001

    fun handle(call: StubCall, action: String) {
        when {
            action == "payment-methods" && call.method == "GET" -> call.json(200, JSONArray(payments.map { JSONObject(it.toString()) }))
            call.method != "POST" -> call.error(405, "method_not_allowed")
            action == "shipping-options" -> {
                val body = call.json
                val lines = lines(body) ?: return call.error(400, "invalid_items")
                val city = body.optJSONObject("shippingDestination")?.optString("city").orEmpty()
                call.json(200, JSONObject().put("options", JSONArray(methods.filter { serves(it, city) }.map { m ->
                    JSONObject().put("shippingMethodId", m.getString("id")).put("shippingMethodName", m.getString("name"))
                        .put("shippingTotal", shippingCost(m, lines)).put("isPostpaid", m.getBoolean("isPostpaid"))
                })))
            }
            action == "quote" -> {
                val quote = quote(call.json) ?: return call.error(400, "invalid_quote")
                call.json(200, quote)
            }
            action == "orders" -> order(call)
            action == "payment-start" -> paymentStart(call)
            else -> call.error(404, "not_found")
        }
    }

    private class Line(val product: JSONObject, val variant: JSONObject, val quantity: Int)

    /** The priced lines, or null when a variant is unknown, out of stock or short. */
    private fun lines(body: JSONObject): List<Line>? {
        val items = body.optJSONArray("items")?.objects().orEmpty()
        if (items.isEmpty()) return null
        return items.map { item ->
            val (product, variant) = site.variant(item.optString("productVariantId")) ?: return null
            val quantity = item.optInt("quantity")
            if (quantity !in 1..variant.getInt("stock")) return null
            Line(product, variant, quantity)
        }
    }

    private fun serves(method: JSONObject, city: String) = method.getJSONArray("cities").let { c -> c.length() == 0 || (0 until c.length()).any { c.getString(it) == city } }

    private fun subtotal(lines: List<Line>) = lines.sumOf { it.variant.getDouble("price") * it.quantity }

    private fun shippingCost(method: JSONObject, lines: List<Line>): Double {
        val free = method.getDouble("freeFrom")
        if (free > 0 && subtotal(lines) >= free) return 0.0
        return method.getDouble("base") + method.getDouble("perItem") * lines.sumOf { it.quantity }
    }

    private fun quote(body: JSONObject): JSONObject? {
        val lines = lines(body) ?: return null
        val methodId = body.optString("shippingMethodId").takeUnless { it.isBlank() || it == "null" }
        val method = methodId?.let { id -> methods.firstOrNull { it.getString("id") == id } ?: return null }
        val city = (body.optJSONObject("shippingDestination") ?: body.optJSONObject("shippingAddress"))?.optString("city").orEmpty()
        if (method != null && !serves(method, city)) return null
        val provider = body.optString("paymentProvider").takeUnless { it.isBlank() || it == "null" }
        if (provider != null && payments.none { it.getString("provider") == provider }) return null
        val subtotal = subtotal(lines)
        val shipping = method?.let { shippingCost(it, lines) } ?: 0.0
        val postpaid = method?.getBoolean("isPostpaid") == true
        return JSONObject().put("currencyCode", "IRT").put("subtotal", subtotal).put("discountTotal", 0.0)
            .put("shippingTotal", shipping).put("isPostpaid", postpaid).put("paymentSurchargeAmount", 0.0)
            .put("grandTotal", subtotal + if (postpaid) 0.0 else shipping)
            .put("items", JSONArray(lines.map { l ->
                JSONObject().put("productVariantId", l.variant.getString("id")).put("name", l.product.getString("name"))
                    .put("variantTitle", l.variant.getString("title")).put("quantity", l.quantity).put("unitPrice", l.variant.getDouble("price"))
                    .put("lineTotal", l.variant.getDouble("price") * l.quantity)
            }))
    }

    @Synchronized
    private fun order(call: StubCall) {
        val customer = accounts.customer(call) ?: return call.error(401, "unauthorized")
        val key = call.header("Idempotency-Key")?.takeIf { it.isNotBlank() } ?: return call.error(400, "missing_idempotency_key")
        byKey[key]?.let { return call.json(200, it) }
        val body = call.json
        val quote = quote(body) ?: return call.error(400, "invalid_order")
        val expected = body.getJSONArray("items").objects()
        // The customer's expected prices must still hold.
        if (quote.getJSONArray("items").objects().zip(expected).any { (row, item) -> row.getDouble("unitPrice") != item.optDouble("expectedUnitPrice") }) {
            return call.error(409, "price_changed")
        }
        lines(body)!!.forEach { it.variant.put("stock", it.variant.getInt("stock") - it.quantity) }
        val id = UUID.randomUUID().toString()
        val number = "BX-${nextNumber++}"
        val order = JSONObject().put("id", id).put("orderNumber", number).put("status", "PendingPayment")
            .put("paymentStatus", "Unpaid").put("paymentProvider", body.optString("paymentProvider"))
            .put("payableTotal", quote.getDouble("grandTotal")).put("currencyCode", "IRT").put("createdAtUtc", Instant.now().toString())
            .put("items", quote.getJSONArray("items")).put("shippingAddress", body.opt("shippingAddress"))
        customer.orders.put(order)
        customer.points += (quote.getDouble("grandTotal") / 10_000).toInt()
        accounts.notify(customer, "سفارش $number ثبت شد", "سفارش شما ثبت شد و در انتظار پرداخت است.")
        orders[id] = Placed(order, customer)
        val answer = JSONObject().put("orderId", id).put("orderNumber", number).put("payableTotal", quote.getDouble("grandTotal")).put("currencyCode", "IRT")
        byKey[key] = answer
        call.json(200, answer)
    }

    private fun paymentStart(call: StubCall) {
        val body = call.json
        val placed = orders[body.optString("orderId")] ?: return call.error(404, "order_not_found")
        val method = payments.firstOrNull { it.getString("provider") == body.optString("provider") } ?: return call.error(400, "invalid_provider")
        val paymentId = UUID.randomUUID().toString()
        val offline = method.getString("paymentMode") == "Offline"
        val answer = JSONObject().put("paymentId", paymentId).put("isOffline", offline).put("status", "Pending")
        if (offline) {
            answer.put("instructions", "مبلغ ${toman(placed.order.getDouble("payableTotal"))} را به کارت ${data.getJSONObject("store").getString("cardNumber")} " +
                "واریز کنید و شماره سفارش ${placed.order.getString("orderNumber")} را در گفتگو با فروشگاه بفرستید.")
        } else {
            answer.put("redirectUrl", "https://shop.example/payment/gateway/$paymentId").put("redirectMethod", "GET")
        }
        call.json(200, answer)
    }

    /** The gateway link's page: this stand-in takes no payment. */
    fun gateway(call: StubCall, paymentId: String) = call.html(200,
        "<!doctype html><html lang=\"fa\" dir=\"rtl\"><body><h1>درگاه آزمایشی</h1><p>پرداخت $paymentId انجام نمی‌شود؛ سفارش پرداخت‌نشده می‌ماند.</p></body></html>")
}
