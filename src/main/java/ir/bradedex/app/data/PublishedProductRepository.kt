/*
 * Downloads one product page and passes its HTML to PublishedProductParser.extract, turning each
 * failure along the way into an IOException with a message for the user. The blocking OkHttp call
 * runs on the IO dispatcher inside fetch.
 */
package ir.bradedex.app.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class PublishedProductRepository {
    /**
     * Redirects are not followed, so a 3xx reply is not successful and fails fetch; the call
     * timeout caps the whole exchange.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(9, TimeUnit.SECONDS)
        .readTimeout(14, TimeUnit.SECONDS)
        .callTimeout(21, TimeUnit.SECONDS)
        .build()

    suspend fun fetch(productPath: String): PublishedProductVariants = withContext(Dispatchers.IO) {
        // Any path that officialPath would change throws IllegalArgumentException, not
        // IOException.
        require(PublicSitePaths.officialPath(productPath, "/products/") == productPath)
        val target = "https://shop.example$productPath"
        val request = Request.Builder()
            .url(target)
            .header("Accept", "text/html")
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 Chrome/131.0.0.0 Mobile Safari/537.36")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("کالای انتخاب‌شده در دسترس نیست.")
            val type = response.header("Content-Type").orEmpty()
            if (!type.contains("text/html")) throw IOException("اطلاعات این کالا دریافت نشد.")
            val body = response.body ?: throw IOException("اطلاعات این کالا دریافت نشد.")
            // contentLength is -1 when the size is unknown, so such bodies pass this check.
            if (body.contentLength() > 14_000_000L) throw IOException("صفحه کالا بیش از حد بزرگ است.")
            PublishedProductParser.extract(body.string(), productPath) ?: throw IOException("قیمت و تنوع این کالا هنوز قابل تأیید نیست.")
        }
    }
}
