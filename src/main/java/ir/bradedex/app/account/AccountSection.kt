/*
 * Wraps one section's decoded JSON or error text; available needs data and no error.
 */
package ir.bradedex.app.account

import org.json.JSONArray
import org.json.JSONObject

data class AccountSection(val data: Any? = null, val error: String? = null) {
    val objectValue get() = data as? JSONObject
    val arrayValue get() = data as? JSONArray
    val available get() = data != null && error == null
}
