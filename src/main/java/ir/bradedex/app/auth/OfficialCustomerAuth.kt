/*
 * Sends phone-number login requests to the shop's customer auth API and turns the replies into
 * typed results. Both requestCode and verify normalize and check their input, then call post. post
 * builds a JSON POST for one of two allowed actions, runs it blocking on the IO dispatcher and
 * returns the parsed JSON body. A non-2xx reply, a non-JSON content type or a network failure
 * becomes an exception: timeouts become AuthResponseTimeoutException and the rest become
 * IOException with a Persian message. One OkHttpClient is shared by every call.
 */
package ir.bradedex.app.auth

import ir.bradedex.app.data.SitePolicy
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class OfficialCustomerAuth {
    /**
     * Redirects are not followed, so a 3xx reply fails the isSuccessful check rather than being
     * fetched from elsewhere. The 45-second callTimeout caps the whole call, including the
     * 38-second read.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false)
        .connectTimeout(12, TimeUnit.SECONDS).readTimeout(38, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS).callTimeout(45, TimeUnit.SECONDS)
        .build()

    private suspend fun post(action: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // Only these two actions may form the URL. Anything else throws IllegalArgumentException
        // before any network work.
        require(action == "request-code" || action == "verify-code")
        val url = "https://shop.example/api/customer/auth/$action"
        require(SitePolicy.allowUrl(url))
        val builder = Request.Builder().url(url)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .header("Accept-Language", "fa-IR,fa;q=0.9")
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile; rv:131.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36")
            .header("Origin", "https://shop.example")
            .header("Referer", "https://shop.example/login")
        val request = builder.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Only a short, plain error code from the server is passed on
                    val apiCode = try { JSONObject(response.body?.string()?.take(1500).orEmpty()).optString("error").takeIf { it.matches(Regex("[a-zA-Z0-9_.-]{1,64}")) } } catch (error: Throwable) { null }
                    throw IOException(OfficialCustomerAuthErrors.message(response.code, apiCode))
                }
                val contentType = response.header("Content-Type").orEmpty()
                // A missing Content-Type header counts as empty, so it is rejected here just like
                // a non-JSON type.
                if (!contentType.contains("json", ignoreCase = true)) throw IOException("پاسخ سامانه ورود معتبر نیست.")
                JSONObject(response.body?.string() ?: throw IOException("پاسخ سامانه ورود خالی است."))
            }
        } catch (cause: SocketTimeoutException) {
            throw AuthResponseTimeoutException(cause)
        } catch (cause: InterruptedIOException) {
            throw AuthResponseTimeoutException(cause)
        } catch (cause: UnknownHostException) {
            throw IOException("آدرس سرور فروشگاه نمونه در این اتصال پیدا نشد. اینترنت یا DNS گوشی را بررسی کنید.", cause)
        } catch (cause: ConnectException) {
            throw IOException("ارتباط با سرور فروشگاه نمونه برقرار نشد. با اینترنت دیگری آزمایش کنید.", cause)
        } catch (cause: SSLException) {
            throw IOException("اتصال امن به فروشگاه نمونه برقرار نشد. تاریخ گوشی و اتصال اینترنت را بررسی کنید.", cause)
        }
    }

    suspend fun requestCode(phone: String): CodeRequestResult {
        val clean = PhoneCodePolicy.latinDigits(phone)
        require(PhoneCodePolicy.validMobile(clean)) { "شماره موبایل معتبر وارد کنید." }
        // retryAfterSeconds defaults to 60 when absent and is clamped to 15..300, so a server
        // value of 5 becomes 15 and 900 becomes 300.
        return CodeRequestResult(post("request-code", JSONObject().put("phone", clean)).optInt("retryAfterSeconds", 60).coerceIn(15, 300))
    }

    suspend fun verify(phone: String, code: String): VerifiedSession {
        val cleanPhone = PhoneCodePolicy.latinDigits(phone)
        val cleanCode = PhoneCodePolicy.latinDigits(code)
        require(PhoneCodePolicy.validMobile(cleanPhone) && PhoneCodePolicy.validCode(cleanCode))
        val json = post("verify-code", JSONObject().put("phone", cleanPhone).put("code", cleanCode))
        val token = json.optString("accessToken")
        // A missing or unparseable expiresAtUtc yields null instead of throwing, and the require
        // below then rejects it.
        val expiresAt = runCatching { Instant.parse(json.getString("expiresAtUtc")).toEpochMilli() }.getOrNull()
        val customer = json.optJSONObject("customer")
        require(token.isNotBlank() && expiresAt != null && expiresAt > System.currentTimeMillis()) { "پاسخ احراز هویت معتبر نیست." }
        // Only non-blank name parts are joined. A first name with an empty last name gives just
        // the first name, and a missing customer object gives an empty string.
        return VerifiedSession(token, expiresAt, listOf(customer?.optString("firstName").orEmpty(), customer?.optString("lastName").orEmpty()).filter { it.isNotBlank() }.joinToString(" "))
    }
}
