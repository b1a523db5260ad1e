/*
 * Runs the sign-in, account and checkout view models against the served shop APIs. It covers phone
 * and code checks with the resend cooldown, session persistence and logout, and account writes
 * with session expiry. It also covers the variant choice needed before cart lines verify, and the
 * quote that an address or payment change voids. ShopCallsTest.signIn supplies the bearer tokens,
 * and ShopStub.lastCode the code the server sent.
 */
package ir.bradedex.app.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import ir.bradedex.app.idleUntil
import ir.bradedex.app.ShopCallsTest
import ir.bradedex.app.account.CustomerAccountViewModel
import ir.bradedex.app.auth.CustomerAuthViewModel
import ir.bradedex.app.data.CheckoutAddress
import ir.bradedex.app.data.PublicProduct
import ir.bradedex.app.data.PublishedProductVariants
import ir.bradedex.app.data.PublishedVariant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ShopStub

/** The rules that sign-in, the account and checkout rest on, in their view models against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignedInRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * A cart line whose product uses its path as its name, with no price, stock label or image.
     */
    private fun line(path: String, quantity: Int = 1) = NativeCartLine(PublicProduct(path, path, null, null, null), quantity)

    @Test
    fun signInRefusesBadInputAndHoldsTheCooldown() {
        ShopStub.start()
        val auth = CustomerAuthViewModel(app)
        auth.phone = "0912"
        auth.requestCode()
        // A four-digit phone is refused with the 09 message.
        assertEquals("شماره موبایل را با ۰۹ وارد کنید.", auth.error)
        auth.phone = "09121110010"
        auth.requestCode()
        idleUntil { !auth.busy }
        val sent = ShopStub.lastCode()
        // A successful request starts a cooldown of about 60 seconds. A second request inside it
        // must neither turn busy nor change the sent code.
        assertTrue(auth.codeRequested && auth.retrySeconds in 59..60)
        auth.requestCode()
        assertFalse(auth.busy)
        assertEquals(sent, ShopStub.lastCode())
        auth.code = "12345"
        auth.verifyCode()
        // A five-digit code is refused with the six-digit message.
        assertEquals("کد تأیید باید ۶ رقم باشد.", auth.error)
        auth.code = sent!!
        auth.verifyCode()
        idleUntil { !auth.busy }
        // A new view model sees the same session, so verifying saves it, and after logout a new
        // one finds none.
        assertEquals(auth.session, CustomerAuthViewModel(app).session)
        auth.logout()
        assertNull(CustomerAuthViewModel(app).session)
    }

    @Test
    fun accountWritesOneAtATimeAndAnExpiredTokenEndsTheSession() {
        ShopStub.start()
        val token = ShopCallsTest.signIn("09121110011")
        val account = CustomerAccountViewModel()
        account.refresh(token)
        account.clear()
        idleUntil { !account.loading }
        // clear issued right after refresh must leave no snapshot once loading ends, so the
        // refresh result is not applied.
        assertNull(account.snapshot)
        account.refresh(token)
        idleUntil { account.snapshot != null }
        var saved = 0
        val message = JSONObject().put("body", "سلام")
        account.submit(token, "support/messages", "POST", message) { saved++ }
        account.submit(token, "support/messages", "POST", message) { saved++ }
        // The second identical submit is expected to be refused while the first runs, so saved
        // reaches 1, and the refreshed snapshot then lists 2 support messages.
        idleUntil { saved == 1 && account.snapshot != null }
        assertEquals(2, account.snapshot!!.get("support/messages").arrayValue!!.length())
        account.refresh("expired-token")
        // A token the server refuses sets sessionExpired and drops the snapshot.
        idleUntil { account.sessionExpired }
        assertNull(account.snapshot)
    }

    @Test
    fun verifiedLinesNeedOneChosenInStockVariantPerProduct() {
        val checkout = NativeCheckoutViewModel()
        // Thirteen distinct UUIDs. Product i offers ids[i] and ids[(i+1)%13], so p1 offers ids[1]
        // and ids[2], and p12 wraps around to ids[0].
        val ids = (1..13).map { "00000000-0000-4000-8000-%012d".format(it) }
        ids.forEachIndexed { i, id ->
            checkout.verified["/products/p$i"] = PublishedProductVariants("/products/p$i", "Physical", listOf(PublishedVariant(id, "", 1000.0, true), PublishedVariant(ids[(i + 1) % 13], "", 1200.0, true)))
        }
        val cart = listOf(line("/products/p0", 2), line("/products/p1"))
        // Each product offers two variants and none has been chosen, so nothing verifies.
        assertNull(checkout.verifiedLines(cart))
        checkout.chooseVariant("/products/p0", ids[0])
        checkout.chooseVariant("/products/p1", "not-offered")
        // Choosing an id that p1 does not offer counts as no choice.
        assertNull(checkout.verifiedLines(cart))
        checkout.chooseVariant("/products/p1", ids[2])
        // Each line maps to its chosen variant with the cart quantity; p1 uses ids[2], its second
        // option.
        assertEquals(listOf(ids[0] to 2, ids[2] to 1), checkout.verifiedLines(cart)!!.map { it.variantId to it.quantity })
        // A second line for p0 makes the product appear twice, which fails verification.
        assertNull(checkout.verifiedLines(cart + line("/products/p0")))
        (2..12).forEach { checkout.chooseVariant("/products/p$it", ids[it]) }
        // Every product now has a valid choice, yet thirteen lines are refused, matching the line
        // limit in CheckoutRulesTest.
        assertNull(checkout.verifiedLines((0..12).map { line("/products/p$it") }))
    }

    @Test
    fun anEditedAddressNeedsANewQuoteAndAChangedTotalStopsTheOrder() {
        ShopStub.start()
        val token = ShopCallsTest.signIn("09121110012")
        val checkout = NativeCheckoutViewModel()
        checkout.bind(token)
        val cart = listOf(line("/products/chess"))
        checkout.loadCart(cart)
        // Chess verifies with no chooseVariant call once its variants are loaded.
        idleUntil { !checkout.variantsLoading && checkout.verifiedLines(cart) != null }
        val address = CheckoutAddress("مشتری تازه", "09121110012", "تهران", "تهران", "", "خیابان یک")
        checkout.estimate(cart, address, "card-transfer")
        idleUntil { !checkout.quoteLoading }
        assertNotNull(checkout.quote)
        assertTrue(checkout.canConfirm(cart, address, "card-transfer"))
        // The quote holds only for the address and payment method it was made with; a changed
        // street or gateway must be quoted again.
        assertFalse(checkout.canConfirm(cart, address.copy(street = "خیابان دو"), "card-transfer"))
        assertFalse(checkout.canConfirm(cart, address, "online-gateway"))
        // Raises the chess price on the server after quoting. confirmOrder must stop with the
        // changed-total error and refresh the quote to 360000 plus 65000, with no receipt.
        ShopStub.site.product("chess")!!.getJSONArray("variants").getJSONObject(0).put("price", 360000)
        checkout.confirmOrder(cart, address, "card-transfer", token)
        idleUntil { !checkout.purchasing }
        assertEquals("مبلغ سفارش تغییر کرده است. لطفاً مبلغ جدید را بررسی و دوباره تأیید کنید.", checkout.error)
        assertEquals(360000.0 + 65000.0, checkout.quote!!.getDouble("grandTotal"), 0.0)
        assertNull(checkout.receipt)
    }
}
