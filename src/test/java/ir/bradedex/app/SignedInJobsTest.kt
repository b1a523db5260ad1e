/*
 * Runs sign-in, an address save and a full checkout through the app's screens, starting from a
 * loaded home page. The `signIn` helper types a phone, asks for a code, types "$CODE" and submits.
 * Tests that sign in end with `signOut`, so the next test starts signed out.
 */
package ir.bradedex.app

import androidx.compose.ui.test.assertIsNotEnabled
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.ShopStub

/** Sign-in, an account write and a whole checkout, through MainActivity against the stand-in server. */
class SignedInJobsTest : HomeStartedTest() {
    private fun signIn(phone: String) {
        app.type("شماره موبایل", phone)
        app.tap("دریافت کد تأیید")
        app.type("کد تأیید", "\$CODE")
        app.tap("ورود به حساب")
    }

    /** Robolectric hands what one test kept to the next activity of this class, so each test ends signed out. */
    private fun signOut() {
        app.tap("حساب من")
        app.tap("خروج از حساب")
    }

    @Test
    fun signInRefusesBadInputAndKeepsTheSession() {
        app.tap("حساب من")
        app.tap("دریافت کد تأیید")
        // Asking for a code with an empty phone shows the phone-format message.
        app.assertSees("شماره موبایل را با ۰۹ وارد کنید.")
        app.type("شماره موبایل", "۰۹۱۲۱۱۱۰۰۰۱")
        app.tap("دریافت کد تأیید")
        // A resend countdown label shows that the code request was accepted.
        app.assertSees("ارسال مجدد (")
        app.type("کد تأیید", "12")
        app.tap("ورود به حساب")
        // A two-digit code fails the six-digit rule before any server call.
        app.assertSees("کد تأیید باید ۶ رقم باشد.")
        app.type("کد تأیید", if (ShopStub.lastCode() == "000000") "111111" else "000000")
        app.tap("ورود به حساب")
        app.assertSees("کد تأیید درست نیست.")
        app.type("کد تأیید", "\$CODE")
        app.tap("ورود به حساب")
        app.assertSees("سلام مشتری تازه")
        // After a restart the greeting still shows, which proves the session was stored and
        // reloaded.
        app.restart()
        app.tap("حساب من")
        app.assertSees("سلام مشتری تازه")
        app.tap("خروج از حساب")
        app.assertSees("ورود یا ثبت‌نام")
    }

    @Test
    fun accountSavesANewAddressAndRefusesAnEmptyOne() {
        app.tap("حساب من")
        signIn("09121110002")
        app.tap("آدرس‌ها")
        app.assertSees("نشانی‌ای ثبت نشده است.")
        // With every field empty, the save button is disabled.
        app.shown("ذخیره نشانی").assertIsNotEnabled()
        listOf("عنوان نشانی" to "خانه", "نام گیرنده" to "سارا", "استان" to "تهران", "شهر" to "تهران", "نشانی دقیق" to "خیابان یک").forEach { (label, value) -> app.type(label, value) }
        app.tap("ذخیره نشانی")
        app.assertSees("تهران، تهران، خیابان یک، سارا")
        // The list was empty, so the saved address is the default.
        app.assertSees("خانه • پیش‌فرض")
        signOut()
    }

    @Test
    fun checkoutFromTheCartToTheGatewayReceipt() {
        app.tap("ماشین مسابقه")
        app.tap("افزودن به سبد")
        app.tap("خانه")
        app.tap("خرس عروسکی")
        app.tap("افزودن به سبد")
        app.tap("ادامه و ثبت سفارش")
        signIn("09121110003")
        app.tap("آبی")
        listOf("نام گیرنده" to "سارا", "استان" to "تهران", "شهر" to "تهران", "نشانی دقیق" to "خیابان یک").forEach { (label, value) -> app.type(label, value) }
        app.tap("ذخیره و انتخاب نشانی")
        app.assertSees("خانه • پیش‌فرض")
        app.tap("درگاه پرداخت اینترنتی")
        app.tap("دریافت پیش‌فاکتور")
        // The final amount shown for the two cart items with the chosen shipping.
        app.assertSees("مبلغ نهایی: ۶۳۵٬۰۰۰ تومان")
        app.tap("تأیید و ثبت سفارش")
        app.assertSees("سفارش شما ثبت شد")
        app.assertSees("شماره سفارش: BX-1001")
        app.tap("انتقال به درگاه پرداخت")
        // Tapping to pay opens exactly one VIEW intent.
        assertEquals(listOf("android.intent.action.VIEW"), app.startedActivities().map { it.action })
        app.tap("مشاهده سفارش‌های من")
        app.tap("سفارش‌های من")
        app.assertSees("سفارش BX-1001")
        app.tap("سبد خرید")
        // After the order is placed, the cart is empty.
        app.assertSees("سبد خرید خالی است")
        signOut()
    }
}
