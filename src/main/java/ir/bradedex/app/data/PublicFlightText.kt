/*
 * Pulls the text payloads out of a page's `self.__next_f.push([1, ...])` script calls. Each match
 * is checked to be a quoted literal followed by `]` and `)`, then decoded as JSON and appended to
 * one buffer. Calls that fail these checks or fail to decode are skipped.
 */
package ir.bradedex.app.data

import org.json.JSONArray

object PublicFlightText {
    private val start = Regex("""self\.__next_f\.push\(\[\s*1\s*,\s*""")

    // Concatenates the string payloads of all `self.__next_f.push([1, "..."])` calls in the page.
    fun decode(html: String): String {
        // Oversized input yields an empty string, which callers treat as no data.
        if (html.length > 32_000_000) return ""
        val output = StringBuilder()
        var index = 0
        while (index < html.length) {
            val marker = start
                .find(html, index)
                ?: break
            val literalStart = marker.range.last + 1
            // Moving past the marker first lets a malformed match be skipped with `continue`
            // without finding the same marker again.
            index = literalStart + 1
            if (literalStart >= html.length || html[literalStart] != '"') continue

            // Skip to the closing quote, jumping over escaped characters.
            while (index < html.length && html[index] != '"') {
                // A backslash consumes the following character too, so an escaped quote does not
                // end the literal.
                if (html[index] == '\\') index++
                index++
            }
            val literalEnd = index
            index++
            while (index < html.length && html[index].isWhitespace()) index++
            if (index >= html.length || html[index] != ']') continue
            index++
            while (index < html.length && html[index].isWhitespace()) index++
            if (index >= html.length || html[index] != ')') continue

            // The substring keeps both quotes, so wrapping it in brackets gives a one-element JSON
            // array whose string has its escapes decoded.
            val literal = html.substring(literalStart, literalEnd + 1)
            runCatching {
                JSONArray("[$literal]").getString(0)
            }.getOrNull()?.let {
                // Past the output cap, the text gathered so far is returned and later pushes are
                // ignored.
                if (output.length + it.length > 36_000_000) return output.toString()
                output.append(it)
            }
        }
        return output.toString()
    }
}
