/*
 * Wraps an auth-service timeout as an IOException with a user-facing message, keeping the cause.
 */
package ir.bradedex.app.auth

import java.io.IOException

class AuthResponseTimeoutException(cause: Throwable) : IOException(
    "زمان پاسخ‌گویی سامانه ورود تمام شد. اگر پیامک دریافت کردید، کد را وارد کنید؛ در غیر این صورت پس از کمی فاصله دوباره تلاش کنید.", cause
)
