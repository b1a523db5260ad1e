/*
 * Pairs a social link's display label with its URL.
 */
package ir.bradedex.app.data

data class PublicSocialLink(val label: String, val url: String)
