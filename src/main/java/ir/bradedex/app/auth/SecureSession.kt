package ir.bradedex.app.auth

import android.content.Context
import java.io.IOException

/**
 * Keeps the customer's session in the app's private storage, apart from the cart's file.
 */
class SecureSession(context: Context) {
    private val preferences = context.getSharedPreferences("bradedex_customer_session_v1", Context.MODE_PRIVATE)

    /** The stored session, or null when none is stored or it has expired. */
    fun load(): VerifiedSession? {
        val token = preferences.getString("token", null)?.takeIf { it.isNotBlank() } ?: return null
        val expiresAt = preferences.getLong("expiresAt", 0L)
        if (expiresAt <= System.currentTimeMillis()) return null
        return VerifiedSession(token, expiresAt, preferences.getString("name", "").orEmpty())
    }

    fun save(token: String, expiresAtMillis: Long, customerName: String) {
        val saved = preferences.edit().putString("token", token).putLong("expiresAt", expiresAtMillis)
            .putString("name", customerName).commit()
        if (!saved) throw IOException("ذخیره ورود روی دستگاه انجام نشد.")
    }

    fun clear() {
        preferences.edit().clear().commit()
    }
}
