package ir.bradedex.app.auth

/**
 * The sign-in input rules: a mobile number 09 and nine digits, a code of six digits, each typed
 * with Latin, Persian or Arabic digits.
 */
object PhoneCodePolicy {
    fun latinDigits(value: String): String = value.trim().map { c ->
        when (c) {
            in '۰'..'۹' -> '0' + (c - '۰')
            in '٠'..'٩' -> '0' + (c - '٠')
            else -> c
        }
    }.joinToString("")

    fun validMobile(phone: String): Boolean = latinDigits(phone).matches(Regex("09[0-9]{9}"))

    fun validCode(code: String): Boolean = latinDigits(code).matches(Regex("[0-9]{6}"))
}
