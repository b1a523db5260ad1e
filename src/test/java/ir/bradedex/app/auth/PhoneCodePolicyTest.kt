/*
 * Checks phone sign-in input. latinDigits trims spaces and turns Persian or Arabic-Indic digits
 * into ASCII. validMobile is expected to accept 11 digits starting with 09 in either script, and
 * validCode six digits, refusing other lengths, prefixes, letters, + and dashes.
 */
package ir.bradedex.app.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneCodePolicyTest {
    @Test
    fun persianAndArabicDigitsCountAsTyped() {
        assertEquals("09121234567", PhoneCodePolicy.latinDigits(" ۰۹۱۲۱۲۳۴۵۶۷ "))
        assertTrue(PhoneCodePolicy.validMobile("۰۹۱۲۱۲۳۴۵۶۷"))
        assertTrue(PhoneCodePolicy.validMobile("٠٩١٢١٢٣٤٥٦٧"))
        assertTrue(PhoneCodePolicy.validCode("۱۲۳۴۵۶"))
    }

    @Test
    fun wrongShapesAreRefused() {
        listOf("", "0912123456", "091212345678", "08121234567", "+989121234567", "0912-123-4567").forEach { assertFalse(it, PhoneCodePolicy.validMobile(it)) }
        listOf("", "12345", "1234567", "12a456").forEach { assertFalse(it, PhoneCodePolicy.validCode(it)) }
    }
}
