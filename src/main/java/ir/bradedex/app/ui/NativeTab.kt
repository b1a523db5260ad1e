/*
 * Names the native screen tabs, each with its displayed Persian title.
 */
package ir.bradedex.app.ui

internal enum class NativeTab(val title: String) {
    Home("خانه"),
    Categories("دسته‌بندی‌ها"),
    Contact("تماس با ما"),
    Search("جستجو"),
    Cart("سبد خرید"),
    Account("حساب من")
}
