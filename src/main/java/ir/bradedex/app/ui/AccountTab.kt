/*
 * Enumerates the account screen's sections in declaration order, each carrying the Persian label
 * shown to users.
 */
package ir.bradedex.app.ui

internal enum class AccountTab(val label: String) {
    Overview("خلاصه حساب"),
    Orders("سفارش‌های من"),
    Notifications("اعلان‌ها"),
    Favorites("علاقه‌مندی‌ها"),
    Support("گفتگو با فروشگاه"),
    Addresses("آدرس‌ها"),
    Wallet("کیف پول"),
    Loyalty("امتیازهای من"),
    Profile("اطلاعات حساب")
}
