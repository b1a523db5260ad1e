package ir.bradedex.app.auth

/**
 * The customer's message for a refused sign-in call, from its HTTP status and the service's error code.
 */
object OfficialCustomerAuthErrors {
    fun message(status: Int, apiCode: String?): String {
        val code = apiCode.orEmpty().lowercase()
        return when {
            "expired" in code -> "کد تأیید منقضی شده است. کد جدید بگیرید."
            "invalid" in code || "wrong" in code -> "کد تأیید درست نیست."
            status == 429 || "too_many" in code -> "تعداد درخواست‌ها زیاد است. کمی بعد دوباره تلاش کنید."
            status >= 500 -> "سامانه ورود فعلاً پاسخ نمی‌دهد. کمی بعد دوباره تلاش کنید."
            else -> "ورود انجام نشد (خطا $status)."
        }
    }
}
