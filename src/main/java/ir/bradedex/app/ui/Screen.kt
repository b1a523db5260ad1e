/*
 * Defines five top-level screens, each with its Persian title text.
 */
package ir.bradedex.app.ui

enum class Screen(val title: String) { Home("خانه"), Categories("دسته‌بندی"), Cart("سبد"), Orders("سفارشات"), Account("پروفایل") }
