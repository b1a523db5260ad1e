/*
 * Holds how many seconds must pass before another code may be requested.
 */
package ir.bradedex.app.auth

data class CodeRequestResult(val retryAfterSeconds: Int)
