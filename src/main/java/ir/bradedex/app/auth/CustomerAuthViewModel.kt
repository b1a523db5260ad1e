/*
 * Drives phone-and-SMS-code sign-in for a Compose UI. requestCode checks the number, asks the
 * service for a code and starts a retry countdown. verifyCode checks the code, then exchanges it
 * for a session that is persisted in SecureSession. Every field is Compose state, so the UI
 * redraws on change, and busy blocks overlapping calls.
 */
package ir.bradedex.app.auth

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CustomerAuthViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SecureSession(application)
    private val service = OfficialCustomerAuth()
    var session by mutableStateOf(store.load()); private set
    /**
     * phone and code can be set by the UI; only codeRequested has a private setter.
     */
    var phone by mutableStateOf(""); var code by mutableStateOf(""); var codeRequested by mutableStateOf(false); private set
    var retrySeconds by mutableStateOf(0); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    init {
        // When startup finds no saved session, the cart preferences are wiped.
        if (session == null) {
            application.getSharedPreferences("bradedex_android_cart_v1", Context.MODE_PRIVATE)
                .edit().clear().apply()
        }
    }

    /**
     * Prevents a second countdown loop; later calls only raise retrySeconds, which the running
     * loop keeps decrementing.
     */
    private var cooldownRunning = false

    private fun startCooldown(seconds: Int) {
        // The requested wait is clamped to 30..300 and never shortens a running countdown: 10 with
        // 120 left gives max(120, 30) = 120.
        retrySeconds = max(retrySeconds, seconds.coerceIn(30, 300))
        if (cooldownRunning) return
        cooldownRunning = true
        viewModelScope.launch {
            while (retrySeconds > 0) {
                delay(1_000)
                retrySeconds -= 1
            }
            cooldownRunning = false
        }
    }

    fun requestCode() {
        // During a cooldown the call returns silently, without setting error.
        if (busy || retrySeconds > 0) return
        error = null
        if (!PhoneCodePolicy.validMobile(phone)) { error = "شماره موبایل را با ۰۹ وارد کنید."; return }
        busy = true
        viewModelScope.launch {
            try {
                val response = service.requestCode(phone)
                startCooldown(response.retryAfterSeconds)
                codeRequested = true
                code = ""
            } catch (e: AuthResponseTimeoutException) {
                // A timeout is treated as a possibly sent code: the code field opens and a
                // 60-second cooldown starts.
                codeRequested = true; code = ""; startCooldown(60); error = e.message
            } catch (e: Exception) { error = e.message ?: "ارسال کد تأیید انجام نشد." } finally { busy = false }
        }
    }

    fun verifyCode() {
        if (busy) return
        error = null
        if (!PhoneCodePolicy.validCode(code)) { error = "کد تأیید باید ۶ رقم باشد."; return }
        busy = true
        viewModelScope.launch {
            try {
                val result = service.verify(phone, code)
                // The session is saved before it is shown, so a failing save leaves the user
                // signed out with an error.
                store.save(result.accessToken, result.expiresAtMillis, result.customerName)
                session = result
                code = ""
            } catch (e: Exception) { error = e.message ?: "تأیید کد انجام نشد." } finally { busy = false }
        }
    }

    /**
     * Any running cooldown continues, so a new number still has to wait.
     */
    fun changeNumber() { codeRequested = false; code = ""; error = null }
    fun logout() { store.clear(); session = null; code = ""; codeRequested = false; error = null }
}
