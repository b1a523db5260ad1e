/*
 * Lists the browser tabs, each pairing a Persian label and description with a path that
 * OfficialBrowserRoutes appends to the fixed site base.
 */
package ir.bradedex.app.ui

enum class BrowserTab(val label: String, val path: String, val description: String) {
    Home("خانه", "/", "محصولات جدید و پیشنهادهای فروشگاه"),
    Products("محصولات", "/products", "جستجو و مشاهده همه محصولات"),
    Cart("سبد خرید", "/cart", "سبد خرید و ثبت سفارش در سایت رسمی"),
    Tracking("پیگیری", "/track", "پیگیری سفارش‌های فروشگاه نمونه"),
    Account("حساب من", "/account", "حساب مشتری، آدرس و سفارش‌ها")
}
