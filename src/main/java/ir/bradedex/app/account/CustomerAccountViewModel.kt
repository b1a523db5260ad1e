/*
 * Holds the account screen state in Compose-observable properties and runs loads and writes
 * through CustomerAccountApi in viewModelScope. refresh and clear bump generation, and each
 * coroutine compares that counter with the value it captured before changing state, so results
 * from superseded work are dropped. submit writes, then on success runs its callback and reloads
 * through refresh. ExpiredCustomerSession sets sessionExpired rather than error.
 */
package ir.bradedex.app.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class CustomerAccountViewModel : ViewModel() {
    private val api = CustomerAccountApi()
    private var loadJob: Job? = null
    private var activeToken: String? = null
    // Bumped by refresh and clear so results of older coroutines are ignored.
    private var generation = 0

    var snapshot by mutableStateOf<AccountSnapshot?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var error: String? by mutableStateOf(null)
        private set
    var sessionExpired by mutableStateOf(false)
        private set

    fun clear() {
        generation++
        activeToken = null
        loadJob?.cancel()
        snapshot = null
        error = null
        loading = false
        busy = false
        sessionExpired = false
    }

    fun ensureLoaded(token: String) {
        if (token.isBlank()) return clear()
        // Reloads on a new token, or when there is no snapshot and no load is running, such as
        // after a failed load.
        if (activeToken != token || (snapshot == null && !loading)) refresh(token)
    }

    fun refresh(token: String) {
        if (token.isBlank()) return
        activeToken = token
        // The captured value ties this coroutine to this call, and any later refresh or clear
        // makes it stale.
        val run = ++generation
        loadJob?.cancel()
        snapshot = null
        error = null
        loading = true
        loadJob = viewModelScope.launch {
            try {
                val fresh = api.load(token)
                if (run == generation) snapshot = fresh
            } catch (e: CancellationException) {
                throw e
            } catch (_: ExpiredCustomerSession) {
                if (run == generation) sessionExpired = true
            } catch (e: Exception) {
                if (run == generation) error = e.message ?: "دریافت اطلاعات حساب انجام نشد."
            } finally {
                if (run == generation) loading = false
            }
        }
    }

    fun submit(
        token: String,
        path: String,
        method: String,
        body: JSONObject? = null,
        onSuccess: () -> Unit = {}
    ) {
        // Only one write runs at a time, and a call made while busy is dropped without notice.
        if (token.isBlank() || busy) return
        // Not incremented, so a write leaves a running load valid, but a refresh or clear during
        // the write makes its outcome ignored.
        val run = generation
        busy = true
        error = null
        viewModelScope.launch {
            try {
                api.write(path, token, method, body)
                if (run == generation) {
                    // busy is cleared here because the refresh below bumps generation, which makes
                    // the finally check fail.
                    busy = false
                    onSuccess()
                    refresh(token)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: ExpiredCustomerSession) {
                if (run == generation) sessionExpired = true
            } catch (e: Exception) {
                if (run == generation) error = e.message ?: "ثبت تغییرات انجام نشد."
            } finally {
                if (run == generation) busy = false
            }
        }
    }
}
