/*
 * STAND-IN for the shop's sign-in service and customer-account API (/api/customer/...).
 * Sign-in is a plain stand-in, SMS is not rebuilt: request-code makes a six-digit code, prints it
 * on this console and keeps it (ShopStub.lastCode()) for the run's steps; verify-code answers a
 * bearer token with its expiry and the customer's name, or an error code. Customers, their
 * addresses, messages, notifications, favorites, wallet and loyalty are kept in memory per phone
 * number and changed by the writes that CustomerAccountContract allows; 401 for an unknown or
 * expired token.
 */
package stubs

import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class StubAccounts(private val data: JSONObject, private val site: StubSite) {
    class Customer(val id: String, val profile: JSONObject) {
        val addresses = JSONArray()
        val orders = JSONArray()
        val favorites = JSONArray()
        val articleFavorites = JSONArray()
        val messages = JSONArray()
        val notifications = JSONArray()
        var points = 0
        var balance = 0.0
        val transactions = JSONArray()
    }

    private class Code(val code: String, val expiresAt: Long)
    private class Token(val phone: String, val expiresAt: Long)

    private val random = SecureRandom()
    private val codes = ConcurrentHashMap<String, Code>()
    private val tokens = ConcurrentHashMap<String, Token>()
    private val customers = ConcurrentHashMap<String, Customer>()
    private val seed = data.getJSONObject("newCustomer")

    fun auth(call: StubCall, action: String) {
        if (call.method != "POST") return call.error(405, "method_not_allowed")
        val body = call.json
        val phone = body.optString("phone")
        if (!phone.matches(Regex("09[0-9]{9}"))) return call.error(400, "invalid_phone")
        when (action) {
            "request-code" -> {
                val code = "%06d".format(random.nextInt(1_000_000))
                codes[phone] = Code(code, System.currentTimeMillis() + 5 * 60_000)
                System.setProperty("shop.stub.lastCode", code)
                println("[shop stub] sign-in code for $phone: $code")
                call.json(200, JSONObject().put("retryAfterSeconds", 60))
            }
            "verify-code" -> {
                val sent = codes[phone]
                if (sent == null || sent.expiresAt < System.currentTimeMillis()) return call.error(400, "code_expired")
                if (sent.code != body.optString("code")) return call.error(400, "invalid_code")
                codes.remove(phone)
                val customer = customers.getOrPut(phone) { newCustomer(phone) }
                val token = UUID.randomUUID().toString()
                val expiresAt = System.currentTimeMillis() + 30L * 24 * 3600 * 1000
                tokens[token] = Token(phone, expiresAt)
                call.json(200, JSONObject().put("accessToken", token).put("expiresAtUtc", Instant.ofEpochMilli(expiresAt).toString())
                    .put("customer", JSONObject().put("firstName", customer.profile.optString("firstName")).put("lastName", customer.profile.optString("lastName"))))
            }
            else -> call.error(404, "not_found")
        }
    }

    /** The customer that a bearer token names, or null when the token is unknown or expired. */
    fun customer(call: StubCall): Customer? {
        val token = tokens[call.bearer ?: return null] ?: return null
        if (token.expiresAt < System.currentTimeMillis()) return null
        return customers[token.phone]
    }

    private fun newCustomer(phone: String): Customer {
        val customer = Customer(UUID.randomUUID().toString(), JSONObject().put("firstName", seed.getString("firstName"))
            .put("lastName", seed.getString("lastName")).put("phone", phone).put("email", JSONObject.NULL))
        customer.profile.put("id", customer.id)
        customer.points = seed.getInt("points")
        seed.getJSONArray("favorites").let { f ->
            (0 until f.length()).mapNotNull { site.product(f.getString(it)) }.forEach { p ->
                customer.favorites.put(JSONObject().put("id", UUID.randomUUID().toString()).put("productId", p.getString("id"))
                    .put("name", p.getString("name")).put("slug", p.getString("slug")))
            }
        }
        seed.getJSONArray("articles").objects().forEach { a -> customer.articleFavorites.put(JSONObject(a.toString()).put("id", UUID.randomUUID().toString())) }
        notify(customer, seed.getJSONObject("notification").getString("title"), seed.getJSONObject("notification").getString("body"))
        customer.messages.put(message(seed.getString("message"), fromCustomer = false))
        return customer
    }

    fun notify(customer: Customer, title: String, body: String) {
        customer.notifications.put(JSONObject().put("id", UUID.randomUUID().toString()).put("title", title).put("body", body)
            .put("isRead", false).put("createdAtUtc", Instant.now().toString()))
    }

    private fun message(text: String, fromCustomer: Boolean) = JSONObject().put("id", UUID.randomUUID().toString()).put("body", text)
        .put("fromCustomer", fromCustomer).put("createdAtUtc", Instant.now().toString())

    fun account(call: StubCall, path: String) {
        val customer = customer(call) ?: return call.error(401, "unauthorized")
        val id = Regex("[0-9a-fA-F-]{36}")
        val parts = path.split('/')
        when {
            call.method == "GET" -> when (path) {
                "profile" -> call.json(200, customer.profile)
                "orders" -> call.json(200, customer.orders)
                "addresses" -> call.json(200, customer.addresses)
                "wallet" -> call.json(200, JSONObject().put("balance", customer.balance).put("currencyCode", "IRT").put("transactions", customer.transactions))
                "loyalty" -> call.json(200, JSONObject().put("points", customer.points).put("pointValue", seed.getInt("pointValue"))
                    .put("redeemMinimum", seed.getInt("redeemMinimum")))
                "favorites" -> call.json(200, customer.favorites)
                "article-favorites" -> call.json(200, customer.articleFavorites)
                "support/messages" -> call.json(200, customer.messages)
                "notifications" -> call.json(200, customer.notifications)
                else -> call.error(404, "not_found")
            }
            call.method == "PUT" && path == "profile" -> {
                val body = call.json
                listOf("firstName", "lastName", "email").filter(body::has).forEach { customer.profile.put(it, body.get(it)) }
                if (customer.profile.optString("firstName").isBlank()) return call.error(400, "invalid_profile")
                call.json(200, customer.profile)
            }
            call.method == "POST" && path == "addresses" -> {
                val address = address(call.json) ?: return call.error(400, "invalid_address")
                address.put("id", UUID.randomUUID().toString())
                if (address.optBoolean("isDefault") || customer.addresses.length() == 0) setDefault(customer, address)
                customer.addresses.put(address)
                call.json(201, address)
            }
            parts.size == 2 && parts[0] == "addresses" && parts[1].matches(id) -> {
                val index = customer.addresses.objects().indexOfFirst { it.getString("id") == parts[1] }
                if (index < 0) return call.error(404, "not_found")
                when (call.method) {
                    "PUT" -> {
                        val address = address(JSONObject(customer.addresses.getJSONObject(index).toString()).also { merged ->
                            call.json.let { body -> body.keys().forEach { merged.put(it, body.get(it)) } }
                        }) ?: return call.error(400, "invalid_address")
                        address.put("id", parts[1])
                        customer.addresses.put(index, address)
                        if (address.optBoolean("isDefault")) setDefault(customer, address)
                        call.json(200, address)
                    }
                    "DELETE" -> { customer.addresses.remove(index); call.send(204, "", ByteArray(0)) }
                    else -> call.error(405, "method_not_allowed")
                }
            }
            call.method == "POST" && path == "support/messages" -> {
                val text = call.json.optString("body").ifBlank { call.json.optString("message") }.trim()
                if (text.isBlank()) return call.error(400, "empty_message")
                val message = message(text, fromCustomer = true)
                customer.messages.put(message)
                call.json(201, message)
            }
            call.method == "POST" && path == "notifications/read-all" -> {
                customer.notifications.objects().forEach { it.put("isRead", true) }
                call.send(204, "", ByteArray(0))
            }
            call.method == "POST" && parts.size == 3 && parts[0] == "notifications" && parts[2] == "read" -> {
                val notification = customer.notifications.objects().firstOrNull { it.getString("id") == parts[1] } ?: return call.error(404, "not_found")
                notification.put("isRead", true)
                call.json(200, notification)
            }
            call.method == "POST" && path == "loyalty/redeem" -> {
                val points = call.json.optInt("points", customer.points)
                if (points < seed.getInt("redeemMinimum") || points > customer.points) return call.error(400, "not_enough_points")
                val amount = points * seed.getDouble("pointValue")
                customer.points -= points
                customer.balance += amount
                customer.transactions.put(JSONObject().put("id", UUID.randomUUID().toString()).put("amount", amount)
                    .put("description", "تبدیل $points امتیاز").put("createdAtUtc", Instant.now().toString()))
                call.json(200, JSONObject().put("points", customer.points).put("balance", customer.balance))
            }
            call.method == "DELETE" && parts.size == 2 && parts[0] in setOf("favorites", "article-favorites") -> {
                val list = if (parts[0] == "favorites") customer.favorites else customer.articleFavorites
                val index = list.objects().indexOfFirst { it.getString("id") == parts[1] }
                if (index < 0) return call.error(404, "not_found")
                list.remove(index)
                call.send(204, "", ByteArray(0))
            }
            else -> call.error(404, "not_found")
        }
    }

    /** The address fields that are kept, or null when a required one is blank. */
    private fun address(body: JSONObject): JSONObject? {
        val address = JSONObject()
        listOf("label", "recipientName", "phone", "countryCode", "province", "city", "postalCode", "addressLine1", "addressLine2", "isDefault")
            .forEach { address.put(it, body.opt(it) ?: JSONObject.NULL) }
        if (listOf("recipientName", "province", "city", "addressLine1").any { body.optString(it).isBlank() || body.optString(it) == "null" }) return null
        if (!body.optString("phone").matches(Regex("09[0-9]{9}"))) return null
        return address.put("isDefault", body.optBoolean("isDefault")).put("countryCode", body.optString("countryCode", "IR"))
    }

    private fun setDefault(customer: Customer, chosen: JSONObject) {
        customer.addresses.objects().forEach { it.put("isDefault", false) }
        chosen.put("isDefault", true)
    }
}
