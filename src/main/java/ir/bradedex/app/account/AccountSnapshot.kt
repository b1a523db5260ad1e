/*
 * Maps section names to sections; a missing key yields an error section, so accessors return null
 * for missing or mistyped data.
 */
package ir.bradedex.app.account

import org.json.JSONArray
import org.json.JSONObject

data class AccountSnapshot(val sections: Map<String, AccountSection>) {
    fun get(key: String) = sections[key] ?: AccountSection(error = "این بخش دریافت نشده است.")
    fun profile(): JSONObject? = get("profile").objectValue
    fun orders(): JSONArray? = get("orders").arrayValue
    fun addresses(): JSONArray? = get("addresses").arrayValue
}
