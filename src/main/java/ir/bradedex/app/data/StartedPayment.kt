/*
 * Holds a started payment's id, method, status, offline flag, and nullable instructions and URL.
 */
package ir.bradedex.app.data

data class StartedPayment(
    val paymentId: String,
    val isOffline: Boolean,
    val instructions: String?,
    val url: String?,
    val method: String,
    val status: String,
)
