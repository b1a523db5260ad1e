/*
 * Holds a checkout address whose recipient name and phone default to the customer's. valid()
 * checks the required text fields, the customer phone format and that the country is IR.
 */
package ir.bradedex.app.data

/**
 * Defaults apply only at construction, so copy(customerName = "x") keeps the old recipientName.
 * postalCode, recipientPhone and email are not checked by valid().
 */
data class CheckoutAddress(
    val customerName: String,
    val customerPhone: String,
    val province: String,
    val city: String,
    val postalCode: String,
    val street: String,
    val recipientName: String = customerName,
    val recipientPhone: String = customerPhone,
    val countryCode: String = "IR",
    val email: String? = null,
) {
    // Only Iranian addresses with an 11-digit mobile number starting with 09 are accepted.
    fun valid(): Boolean =
        customerName.isNotBlank() && customerPhone.matches(Regex("09[0-9]{9}")) &&
            recipientName.isNotBlank() && countryCode == "IR" && province.isNotBlank() && city.isNotBlank() && street.isNotBlank()
}
