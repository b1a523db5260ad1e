/*
 * STAND-IN for the shop's web site, https://shop.example, which can't be had here.
 * Serves the public pages the app reads (/, /products, /category/{slug}, /products/{slug}) and the
 * images they name, computed from its own data file stubs/shop-data.json, on 127.0.0.1:443.
 * The sign-in, customer account and checkout APIs are in StubAccounts.kt and StubCheckout.kt.
 * The app reaches it by JVM settings only: -Djdk.net.hosts.file=stubs/hosts maps shop.example to
 * 127.0.0.1, and -Djavax.net.ssl.trustStore=target/stub-tls/trust.p12 trusts its certificate
 * (made by stubs/tls.sh during the build).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object ShopStub {
    /** The server is one per JVM: every class loader that starts it after the first finds it running. */
    private const val STARTED = "shop.stub.started"

    /** The site's data as served now, for a run in the class loader that started the server (a shop changing a price). */
    lateinit var site: StubSite
        private set

    /** The last sign-in code sent, kept for the run's steps (a JVM property, so every class loader sees it). */
    fun lastCode(): String? = System.getProperty("shop.stub.lastCode")

    @Synchronized
    fun start() {
        if (System.getProperty(STARTED) != null) return
        val data = JSONObject(File(System.getProperty("shop.stub.data", "stubs/shop-data.json")).readText())
        site = StubSite(data)
        val accounts = StubAccounts(data, site)
        val checkout = StubCheckout(data, site, accounts)
        val keys = KeyStore.getInstance("PKCS12")
        File("target/stub-tls/server.p12").inputStream().use { keys.load(it, "changeit".toCharArray()) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newFixedThreadPool(6) { Thread(it, "shop-stub").apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            val call = StubCall(exchange)
            try {
                val path = call.path
                when {
                    path.startsWith("/api/customer/auth/") -> accounts.auth(call, path.removePrefix("/api/customer/auth/"))
                    path.startsWith("/api/customer/") -> accounts.account(call, path.removePrefix("/api/customer/"))
                    path.startsWith("/api/checkout/") -> checkout.handle(call, path.removePrefix("/api/checkout/"))
                    path.startsWith("/payment/gateway/") -> checkout.gateway(call, path.removePrefix("/payment/gateway/"))
                    else -> site.handle(call)
                }
            } catch (e: Exception) {
                call.json(500, JSONObject().put("error", "server_error").put("detail", e.toString()))
            } finally {
                exchange.close()
            }
        }
        server.start()
        System.setProperty(STARTED, "yes")
        println("[shop stub] serving https://shop.example on 127.0.0.1:443")
    }
}

/** One request: its path, body and bearer token, and the ways to answer it. */
class StubCall(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath
    val body: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }
    val json: JSONObject get() = if (body.isBlank()) JSONObject() else JSONObject(body)
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    val bearer: String? get() = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

    fun send(status: Int, type: String, bytes: ByteArray) {
        if (status == 204) { exchange.sendResponseHeaders(204, -1); return }
        exchange.responseHeaders.set("Content-Type", type)
        exchange.responseHeaders.set("Cache-Control", "no-store")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    fun redirect(location: String) {
        exchange.responseHeaders.set("Location", location)
        exchange.sendResponseHeaders(301, -1)
    }
    fun html(status: Int, html: String) = send(status, "text/html; charset=utf-8", html.toByteArray())
    fun json(status: Int, value: Any) = send(status, "application/json; charset=utf-8", value.toString().toByteArray())
    fun error(status: Int, code: String) = json(status, JSONObject().put("error", code))
}

/** The public pages and images, rendered from the data as the app's parsers read them. */
class StubSite(private val data: JSONObject) {
    val products: List<JSONObject> = data.getJSONArray("products").objects()
    private val categories = data.getJSONArray("categories").objects()

    fun product(slug: String) = products.firstOrNull { it.getString("slug") == slug }
    fun variant(id: String): Pair<JSONObject, JSONObject>? =
        products.firstNotNullOfOrNull { p -> p.getJSONArray("variants").objects().firstOrNull { it.getString("id") == id }?.let { p to it } }
    fun inStock(product: JSONObject) = product.getJSONArray("variants").objects().any { it.getInt("stock") > 0 }
    private fun minPrice(product: JSONObject) = product.getJSONArray("variants").objects().minOf { it.getDouble("price") }

    fun handle(call: StubCall) {
        val path = call.path
        if (call.method != "GET") return call.error(405, "method_not_allowed")
        when {
            path == "/" -> call.html(200, page(homeCards() + categoryLinks() + sliderHtml(), push(homeJson())))
            path == "/products" -> call.html(200, page(cards(products) + categoryLinks(), push(listingJson())))
            path.startsWith("/category/") -> {
                val slug = URLDecoder.decode(path.removePrefix("/category/"), "UTF-8")
                val category = categories.firstOrNull { it.getString("slug") == slug } ?: return call.html(404, page("<h1>پیدا نشد</h1>", ""))
                val ids = subtree(category.getString("id"))
                call.html(200, page(cards(products.filter { it.getString("categoryId") in ids }) + categoryLinks(), ""))
            }
            path.startsWith("/products/") && path != path.lowercase() -> call.redirect(path.lowercase())
            path.startsWith("/products/") -> {
                val product = product(URLDecoder.decode(path.removePrefix("/products/"), "UTF-8")) ?: return call.html(404, page("<h1>پیدا نشد</h1>", ""))
                val json = JSONObject(product.toString()).put("kind", "Physical")
                json.getJSONArray("variants").objects().forEach { it.put("inStock", it.getInt("stock") > 0) }
                call.html(200, page(cards(listOf(product)), push(JSONObject().put("product", json).toString())))
            }
            path.startsWith("/api/product-images/") || path.startsWith("/api/banner-images/") || path.startsWith("/api/category-images/") ->
                call.send(200, "image/png", png(path.substringAfterLast('/')))
            else -> call.html(404, page("<h1>پیدا نشد</h1>", ""))
        }
    }

    /** The category's id with the ids of all its descendants. */
    private fun subtree(id: String): Set<String> {
        val ids = mutableSetOf(id)
        repeat(categories.size) { categories.forEach { c -> if (c.optString("parentCategoryId") in ids) ids += c.getString("id") } }
        return ids
    }

    private fun homeCards() = cards(data.getJSONArray("featured").let { f -> (0 until f.length()).mapNotNull { product(f.getString(it)) } })

    private fun cards(list: List<JSONObject>) = list.joinToString("") { p ->
        """<article class="productCard_card"><a href="/products/${p.getString("slug")}"><img src="/api/product-images/${p.getString("id")}" alt=""><h3>${esc(p.getString("name"))}</h3></a>""" +
            """<div class="priceBox_box"><strong>${toman(minPrice(p))}</strong></div><div class="productBottom_bottom"><span>${if (inStock(p)) "موجود" else "ناموجود"}</span></div></article>"""
    }

    private fun categoryLinks() = "<nav>" + categories.joinToString("") { c ->
        val image = if (c.optBoolean("hasImage")) """<img src="/api/category-images/${c.getString("slug")}" alt="">""" else ""
        """<a href="/category/${c.getString("slug")}">$image<strong>${esc(c.getString("name"))}</strong></a>"""
    } + "</nav>"

    private fun banners() = data.getJSONArray("banners").objects()

    private fun sliderHtml() = """<section class="sliderSection_slider">""" +
        banners().joinToString("") { """<a href="${it.getString("href")}"><img src="/api/banner-images/${it.getString("id")}" alt=""></a>""" } + "</section>"

    private fun homeJson(): String {
        val images = JSONArray(banners().map { JSONObject().put("url", "/api/banner-images/${it.getString("id")}").put("href", it.getString("href")) })
        val sections = JSONArray().put(JSONObject().put("type", "slider").put("enabled", true).put("config", JSONObject().put("images", images)))
        return JSONObject().put("sections", sections).put("locations", data.getJSONArray("locations"))
            .put("socialLinks", data.getJSONArray("socialLinks")).put("supportPhone", data.getJSONObject("store").getString("supportPhone")).toString()
    }

    private fun listingJson(): String {
        val list = JSONArray(products.map { p ->
            JSONObject().put("id", p.getString("id")).put("slug", p.getString("slug")).put("name", p.getString("name")).put("categoryId", p.getString("categoryId"))
                .put("variants", JSONArray(p.getJSONArray("variants").objects().map { JSONObject().put("id", it.getString("id")).put("inStock", it.getInt("stock") > 0) }))
        })
        val cats = JSONArray(categories.map { c ->
            JSONObject().put("id", c.getString("id")).put("slug", c.getString("slug")).put("name", c.getString("name"))
                .put("parentCategoryId", c.opt("parentCategoryId") ?: JSONObject.NULL)
                .apply { if (c.optBoolean("hasImage")) put("imageUrl", "/api/category-images/${c.getString("slug")}") }
        })
        return JSONObject().put("products", list).put("categories", cats).toString()
    }

    private fun push(json: String) = if (json.isEmpty()) "" else "<script>self.__next_f.push([1,${JSONObject.quote(json)}])</script>"

    private fun page(body: String, scripts: String) =
        """<!doctype html><html lang="fa" dir="rtl"><head><meta charset="utf-8"><title>${esc(data.getJSONObject("store").getString("name"))}</title></head><body>$body$scripts</body></html>"""

    /** A plain placeholder picture: one solid colour, taken from the name. */
    private fun png(name: String): ByteArray {
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        val colour = Color.getHSBColor((name.hashCode() and 0xFFFF) / 65535f, 0.55f, 0.9f)
        image.createGraphics().apply { color = colour; fillRect(0, 0, 96, 96); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** "۱۲۰٬۰۰۰ تومان" */
fun toman(amount: Double): String =
    "%,d".format(amount.toLong()).map { if (it in '0'..'9') '۰' + (it - '0') else if (it == ',') '٬' else it }.joinToString("") + " تومان"
