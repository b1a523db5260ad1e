/*
 * Turns a failure into a Persian message for the customer by inspecting the exception's message
 * text.
 */
package ir.bradedex.app.ui

object StorefrontErrorText {
    fun forCustomer(error: Throwable): String {
        val message = error.message.orEmpty()
        return when {
            // Checks run in order and the first match wins; the word boundaries match "HTTP 502"
            // but not, for example, "HTTP 5020".
            Regex("""\bHTTP 502\b""").containsMatchIn(message) ->
                "سرور آریا کالا پاسخ مناسب نمی‌دهد (خطای ۵۰۲). تا برقراری اتصال، اطلاعات زنده نمایش داده نمی‌شود."
            Regex("""\bHTTP 503\b""").containsMatchIn(message) ->
                "سرویس فروشگاه فعلاً در دسترس نیست (خطای ۵۰۳). لطفاً بعداً دوباره تلاش کنید."
            Regex("""\bHTTP 404\b""").containsMatchIn(message) ->
                "آدرس دریافت محصولات در وب‌سایت پیدا نشد (خطای ۴۰۴)."
            // The remaining checks are case-insensitive substring tests; a null message becomes
            // empty and falls through to the generic connection message.
            message.contains("host mapping", ignoreCase = true) ->
                "آدرس رسمی فروشگاه توسط سرویس عمومی شناسایی نشد."
            message.contains("domain does not match", ignoreCase = true) ->
                "برای امنیت، اتصال به فروشگاهی غیر از آریا کالا رد شد."
            message.contains("JSON", ignoreCase = true) ->
                "سرویس عمومی فروشگاه پاسخ اطلاعاتی معتبر ارسال نکرد."
            else -> "ارتباط با فروشگاه آریا کالا برقرار نشد. اتصال اینترنت یا در دسترس بودن سایت را بررسی کنید."
        }
    }
}
