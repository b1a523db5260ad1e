/*
 * Store sections, each pairing a Persian label with its website path.
 */
package ir.bradedex.app.ui

enum class StoreTab(val title: String, val path: String) { Home("خانه","/"), Categories("محصولات","/products"), Cart("سبد خرید","/cart"), Orders("پیگیری","/track"), Account("حساب من","/account") }
