/*
 * Runs the browsing tasks through the app's screens from a loaded home page: banners and paging,
 * categories, search, product details, cart, favorites, contact actions and back navigation.
 * External actions are checked by the action and data of the activities the app started. Cart and
 * favorite state are checked across `app.restart()`.
 */
package ir.bradedex.app

import androidx.compose.ui.test.assertIsNotEnabled
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The browsing jobs, through MainActivity against the stand-in server, as a user does them. */
class StorefrontJobsTest : HomeStartedTest() {
    /**
     * Each started activity becomes "action data", so links and dial numbers can be compared as
     * text.
     */
    private fun opened() = app.startedActivities().map { "${it.action} ${it.dataString}" }

    @Test
    fun homeShowsBannersAndProducts24AtATime() {
        app.tap("بنر 1")
        assertEquals(listOf("android.intent.action.VIEW https://shop.example/category/toy-vehicles"), opened())
        // This product is not on the first page of home products until more are requested.
        assertFalse(app.sees("بازی املاک"))
        app.tap("نمایش محصولات بیشتر")
        app.assertSees("بازی املاک")
    }

    @Test
    fun categoryShowsItsWholeTreeAndBack() {
        app.tap("بازی فکری")
        app.assertSees("شطرنج")
        app.tap("همه دسته‌ها")
        app.tap("اسباب‌بازی")
        app.assertSees("ماشین آتش‌نشانی")
        app.assertSees("قطار چوبی")
    }

    @Test
    fun typingOnHomeOpensSearchFilteredByName() {
        app.type("نام اسباب‌بازی را جستجو کنید", "پازل")
        app.assertSees("4 محصول")
        assertFalse(app.sees("قطار چوبی"))
    }

    @Test
    fun productDetailsAddToCartOffWhenOutOfStock() {
        app.tap("هلیکوپتر")
        app.assertSees("ناموجود")
        app.shown("افزودن به سبد").assertIsNotEnabled()
        app.back()
        app.tap("ماشین مسابقه")
        app.tap("افزودن به سبد")
        app.assertSees("سبد خرید فروشگاه نمونه")
        app.assertSees("1 کالا در سبد")
    }

    @Test
    fun cartPlusMinusRemoveKeptAcrossRestart() {
        // Robolectric hands an earlier test's kept cart to the next activity of this class: empty it first.
        app.tap("سبد خرید")
        // Taps remove until no remove button is left, so the counts below start from an empty
        // cart.
        while (app.sees("حذف")) app.tap("حذف")
        app.tap("خانه")
        app.tap("افزودن به سبد")
        app.tap("سبد خرید")
        app.tap("افزایش")
        // The quantity of 2 must come back after the restart.
        app.restart()
        app.tap("سبد خرید")
        app.assertSees("2 کالا در سبد")
        app.tap("کاهش")
        app.assertSees("1 کالا در سبد")
        app.tap("حذف")
        app.assertSees("سبد خرید خالی است")
    }

    @Test
    fun favoriteHeartKeptAcrossRestart() {
        // Only the first heart on home is tapped. Its filled form after the restart shows the
        // favorite was kept.
        app.tap("♡")
        app.restart()
        app.waitFor("30 محصول از سایت رسمی")
        app.assertSees("♥")
    }

    @Test
    fun contactTabDialsAndOpensLinks() {
        app.tap("تماس با ما")
        app.tap("تماس با پشتیبانی")
        app.tap("اینستاگرام")
        // The dashed support phone is dialed as digits only.
        assertEquals(listOf("android.intent.action.DIAL tel:02188776655", "android.intent.action.VIEW https://instagram.example/shop"), opened())
    }

    @Test
    fun backClosesCheckoutThenProductThenSearch() {
        app.type("نام اسباب‌بازی را جستجو کنید", "شطرنج")
        app.tap("شطرنج")
        app.tap("افزودن به سبد")
        app.tap("ادامه و ثبت سفارش")
        app.assertSees("ورود یا ثبت‌نام")
        app.back()
        app.assertSees("سبد خرید فروشگاه نمونه")
        app.tap("خانه")
        // The search field is found by its current text, the earlier query, and the shorter query
        // is typed into it.
        app.type("شطرنج", "شطر")
        app.tap("شطرنج")
        app.back()
        // Back from the product returns to the search results; one more back returns to home.
        app.assertSees("1 محصول")
        app.back()
        app.assertSees("30 محصول از سایت رسمی")
    }
}
