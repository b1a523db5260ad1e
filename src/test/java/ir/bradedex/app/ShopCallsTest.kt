/*
 * Runs the app's network clients directly against the server ShopStub starts: listing, product
 * pages, refusals, sign-in, the account, and checkout through to starting payment. The server is
 * started once per class. Customers sign in through `signIn`, which reads the code the server last
 * sent. Failures are checked through `refused`, which returns the exception a block threw.
 */
package ir.bradedex.app

import ir.bradedex.app.account.CustomerAccountApi
import ir.bradedex.app.account.ExpiredCustomerSession
import ir.bradedex.app.auth.OfficialCustomerAuth
import ir.bradedex.app.data.CheckoutAddress
import ir.bradedex.app.data.NativeCheckoutApi
import ir.bradedex.app.data.PublicCatalog
import ir.bradedex.app.data.PublicSiteRepository
import ir.bradedex.app.data.PublishedProductRepository
import ir.bradedex.app.data.VerifiedCheckoutLine
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ShopStub

/** The app's network classes against the stand-in server at https://shop.example (under Robolectric, as the app runs them). */
@RunWith(RobolectricTestRunner::class)
class ShopCallsTest {
    companion object {
        /**
         * Started once for the whole class, before any test calls the server.
         */
        @BeforeClass @JvmStatic fun server() = ShopStub.start()

        /** Signs a new customer in through the app's own sign-in client. */
        fun signIn(phone: String): String = runBlocking {
            val auth = OfficialCustomerAuth()
            auth.requestCode(phone)
            auth.verify(phone, ShopStub.lastCode()!!).accessToken
        }
    }

    /**
     * Returns the exception thrown by the block, or null when it completed.
     */
    private fun <T> refused(block: suspend () -> T): Throwable? = runCatching { runBlocking { block() } }.exceptionOrNull()

    @Test
    fun listingDeliversHomeFirstThenTheWholeCatalog() = runBlocking {
        var home: PublicCatalog? = null
        // The callback receives the home page's eight products before the whole thirty-product
        // catalog is returned.
        val catalog = PublicSiteRepository().listing { home = it }
        assertEquals(8, home!!.products.size)
        assertEquals(2, home!!.banners.size)
        assertEquals("021-88776655", catalog.contact.supportPhone)
        assertEquals(2, catalog.contact.locations.size)
        assertEquals(30, catalog.products.size)
        assertTrue(catalog.products.all { it.categoryIds.size == 1 && it.priceLabel!!.endsWith("تومان") })
        assertEquals("ناموجود", catalog.products.first { it.path == "/products/helicopter" }.availability)
        assertNotNull(catalog.categories.first { it.path == "/category/toy-vehicles" }.parentId)
        val vehicles = PublicSiteRepository().listing("/category/toy-vehicles")
        assertEquals(6, vehicles.products.size)
        assertEquals(12, PublicSiteRepository().listing("/category/toys").products.size)
    }

    @Test
    fun productPageGivesVerifiedVariants() = runBlocking {
        val car = PublishedProductRepository().fetch("/products/race-car")
        assertEquals(listOf("قرمز", "آبی"), car.variants.map { it.title })
        assertFalse(PublishedProductRepository().fetch("/products/helicopter").variants.single().inStock)
    }

    @Test
    fun errorsRedirectsAndUnknownPagesAreRefused() {
        // The exact path works in the next test, so this shows a path differing only in letter
        // case is refused.
        assertTrue(refused { PublishedProductRepository().fetch("/products/Race-Car") } is IOException)
        assertTrue(refused { PublishedProductRepository().fetch("/products/no-such-toy") } is IOException)
        assertEquals("HTTP 404", refused { PublicSiteRepository().listing("/category/no-such") }?.message)
        // A non-catalog path is refused with IllegalArgumentException, unlike the HTTP 404 for an
        // unknown category.
        assertTrue(refused { PublicSiteRepository().listing("/account") } is IllegalArgumentException)
    }

    @Test
    fun signInWithTheSentCodeAndRefuseAWrongOne() = runBlocking {
        val auth = OfficialCustomerAuth()
        // The number is typed in Persian digits, which shows they are accepted by requestCode.
        assertEquals(60, auth.requestCode("۰۹۱۲۰۰۰۰۰۰۱").retryAfterSeconds)
        val sent = ShopStub.lastCode()!!
        // The wrong code is picked to differ from the one sent, whatever that is.
        val wrong = refused { auth.verify("09120000001", if (sent == "000000") "111111" else "000000") }
        assertEquals("کد تأیید درست نیست.", wrong?.message)
        val session = auth.verify("09120000001", sent)
        assertTrue(session.accessToken.isNotBlank() && session.expiresAtMillis > System.currentTimeMillis())
        assertEquals("مشتری تازه", session.customerName)
        // Reusing a code that already signed in gives the expired-code message.
        assertEquals("کد تأیید منقضی شده است. کد جدید بگیرید.", refused { auth.verify("09120000001", sent) }?.message)
    }

    @Test
    fun accountLoadsEverySectionAndKeepsAWrite() = runBlocking {
        val token = signIn("09120000002")
        val api = CustomerAccountApi()
        // An address is created first so the snapshot has one to check. Being the only address, it
        // becomes the default.
        api.write("addresses", token, "POST", JSONObject().put("label", "خانه").put("recipientName", "سارا").put("phone", "09120000002")
            .put("province", "تهران").put("city", "تهران").put("addressLine1", "خیابان یک"))
        val snapshot = api.load(token)
        assertTrue(snapshot.sections.values.all { it.available })
        assertEquals("09120000002", snapshot.profile()!!.getString("phone"))
        assertTrue(snapshot.addresses()!!.getJSONObject(0).getBoolean("isDefault"))
        // A bad token gives ExpiredCustomerSession on both reads and writes. This is the error the
        // account panel reacts to by signing out.
        assertTrue(refused { api.load("not-a-token") } is ExpiredCustomerSession)
        assertTrue(refused { api.write("support/messages", "not-a-token", "POST", JSONObject().put("body", "سلام")) } is ExpiredCustomerSession)
    }

    @Test
    fun checkoutFromMethodsToPaymentStart() = runBlocking {
        val token = signIn("09120000003")
        val api = NativeCheckoutApi()
        val variant = PublishedProductRepository().fetch("/products/chess").variants.single()
        val lines = listOf(VerifiedCheckoutLine(variant.id, 2, variant.price))
        val address = CheckoutAddress("مشتری تازه", "09120000003", "تهران", "تهران", "", "خیابان یک")
        val methods = api.paymentMethods()
        assertEquals(setOf("Offline", "Online"), methods.map { it.paymentMode }.toSet())
        val shipping = api.shippingOptions(lines, address)
        assertEquals(3, shipping.size)
        // Picks the prepaid option priced at 70000.
        val post = shipping.first { !it.postpaid && it.amount == 70000.0 }
        val quote = api.requestQuote(lines, address, post.id, methods[0].provider)
        // Worked total: two units give 2 × variant.price, plus the 70000 shipping.
        assertEquals(2 * variant.price + 70000.0, quote.getDouble("grandTotal"), 0.0)
        val receipt = api.createOrder(lines, address, post.id, methods[0].provider, token, true, "key-1")
        // Sending the same key "key-1" again returns an equal receipt. The single order counted
        // below shows no second order was made.
        assertEquals(receipt, api.createOrder(lines, address, post.id, methods[0].provider, token, true, "key-1"))
        assertEquals(quote.getDouble("grandTotal"), receipt.payableAmount, 0.0)
        val offline = api.startPayment(receipt, methods[0].provider, null)
        assertTrue(offline.isOffline && offline.instructions!!.contains(receipt.number) && offline.url == null)
        val online = api.startPayment(receipt, methods[1].provider, null)
        assertTrue(!online.isOffline && online.url!!.startsWith("https://shop.example/payment/gateway/") && online.method == "GET")
        assertEquals(1, CustomerAccountApi().load(token).orders()!!.length())
        // Called without a key, a bad token still refuses the order with an IOException.
        assertTrue(refused { api.createOrder(lines, address, post.id, methods[0].provider, "not-a-token", true) } is IOException)
        // Asking for a quote with no address, shipping or provider does not throw.
        assertNull(refused { api.requestQuote(lines, null, null, null) })
    }
}
