/*
 * Fetches customer account data with a bearer token, either every section key at once into an
 * AccountSnapshot or as a single write call. load turns each section's failure into an error
 * section, but a 401 in any section makes the whole load throw ExpiredCustomerSession. Both paths
 * use request, which runs on the IO dispatcher and returns parsed JSON, or null for 204.
 */
package ir.bradedex.app.account

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class CustomerAccountApi {
    /**
     * Redirects are not followed, so a 3xx response is not successful and request reports it as an
     * IOException.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(24, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun load(token: String): AccountSnapshot = coroutineScope {
        val results = CustomerAccountContract.sections.map { key ->
            async {
                key to try {
                    AccountSection(data = request(key, token))
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (expired: ExpiredCustomerSession) {
                    // The marker is checked only after all sections finish, so expiry surfaces
                    // once rather than as a section error.
                    AccountSection(error = "SESSION_EXPIRED")
                } catch (error: Exception) {
                    AccountSection(error = error.message ?: "دریافت داده با خطا روبه‌رو شد.")
                }
            }
        }.awaitAll().toMap()
        // An expired session in any section invalidates the whole snapshot.
        if (results.values.any { it.error == "SESSION_EXPIRED" }) throw ExpiredCustomerSession()
        AccountSnapshot(results)
    }

    /**
     * Unlike load, a 401 here escapes as ExpiredCustomerSession and other failures escape as
     * exceptions.
     */
    suspend fun write(path: String, token: String, method: String, json: JSONObject? = null): Any? =
        request(path, token, method, json)

    private suspend fun request(path: String, token: String, method: String = "GET", body: JSONObject? = null): Any? = withContext(Dispatchers.IO) {
        // A blank token throws before any call; inside load this becomes an error section for each
        // key.
        require(token.isNotBlank())
        val request = Request.Builder()
            .url(CustomerAccountContract.accountUrl(path))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .header("Cache-Control", "no-store")
        val media = "application/json; charset=utf-8".toMediaType()
        when (method) {
            "GET" -> request.get()
            "POST" -> request.post((body?.toString() ?: "{}").toRequestBody(media))
            "PUT" -> request.put((body ?: throw IllegalArgumentException("Missing data")).toString().toRequestBody(media))
            "DELETE" -> request.delete()
            else -> throw IllegalArgumentException("Unsupported account operation")
        }
        client.newCall(request.build()).execute().use { response ->
            if (response.code == 401) throw ExpiredCustomerSession()
            if (!response.isSuccessful) throw IOException("دریافت ${CustomerAccountContract.label(path)} انجام نشد (HTTP ${response.code}).")
            // 204 is checked after isSuccessful, so it returns null without checking the content
            // type or reading a body.
            if (response.code == 204) return@use null
            if (!(response.header("Content-Type") ?: "").contains("json", true)) throw IOException("پاسخ ${CustomerAccountContract.label(path)} معتبر نیست.")
            val raw = response.body ?: throw IOException("پاسخ خالی است.")
            // contentLength is -1 when unknown, so the length check after reading still bounds
            // chunked responses.
            if (raw.contentLength() > 3_000_000) throw IOException("پاسخ بیش از حد بزرگ است.")
            val text = raw.string()
            if (text.length > 3_000_000) throw IOException("پاسخ بیش از حد بزرگ است.")
            val decoded = JSONTokener(text).nextValue()
            // Scalars such as a bare string or number are rejected; only an object or array is
            // returned.
            if (decoded !is JSONObject && decoded !is JSONArray) throw IOException("قالب داده حساب معتبر نیست.")
            decoded
        }
    }
}
