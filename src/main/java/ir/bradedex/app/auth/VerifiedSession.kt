package ir.bradedex.app.auth

/**
 * A signed-in customer: the bearer token, when it stops being valid, and the name to greet.
 */
data class VerifiedSession(val accessToken: String, val expiresAtMillis: Long, val customerName: String)
