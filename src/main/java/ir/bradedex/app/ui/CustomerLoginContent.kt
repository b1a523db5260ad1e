/*
 * Renders a two-step phone-number login screen whose content and actions all come from
 * CustomerAuthViewModel state. While codeRequested is false it collects the phone number and the
 * main button calls requestCode. Once codeRequested is true it collects the code, the main button
 * calls verifyCode, and extra buttons either resend or return through changeNumber. The text
 * fields write straight into the model's phone and code properties. Each recomposition reads busy,
 * retrySeconds and error to enable buttons and pick their labels, and a private helper formats the
 * resend countdown.
 */
package ir.bradedex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.bradedex.app.auth.CustomerAuthViewModel

@Composable
fun CustomerLoginContent(model: CustomerAuthViewModel) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        OfficialSemakLogo(Modifier.fillMaxWidth().height(100.dp))
        Text(
            if (model.codeRequested) "تأیید شماره موبایل" else "ورود یا ثبت‌نام",
            color = SemakNavy, fontSize = 20.sp, fontWeight = FontWeight.Bold,
        )
        // In the code step the subtitle shows the phone number the user typed, so they can see
        // where the SMS was sent before choosing to change it.
        Text(
            if (model.codeRequested) {
                "کد پیامک‌شده به شماره ${model.phone} را وارد کنید."
            } else {
                "با شماره موبایل خود وارد حساب سماک پلاس شوید."
            },
            color = Color(0xFF79849B),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        // Only one field is on screen at a time, so phone can't be edited in the code step except
        // by going back with changeNumber.
        if (!model.codeRequested) {
            OutlinedTextField(
                value = model.phone,
                onValueChange = { model.phone = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("شماره موبایل") },
                placeholder = { Text("09121234567") },
                textStyle = TextStyle(textDirection = TextDirection.Ltr, textAlign = TextAlign.Start),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                shape = RoundedCornerShape(16.dp),
            )
        } else {
            OutlinedTextField(
                value = model.code,
                onValueChange = { model.code = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("کد تأیید") },
                textStyle = TextStyle(textDirection = TextDirection.Ltr, textAlign = TextAlign.Start),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                shape = RoundedCornerShape(16.dp),
            )
        }
        // The error line takes up no space when error is null, so the buttons move down when a
        // message appears.
        model.error?.let { Text(it, color = Color(0xFFE92A50), fontSize = 12.sp, textAlign = TextAlign.Center) }
        // In the code step only busy disables the main button. In the phone step it also waits out
        // the countdown: busy=false and retrySeconds=30 give false when asking for a code, but
        // true when verifying.
        val canSend = !model.busy && (model.codeRequested || model.retrySeconds == 0)
        Button(
            onClick = { if (model.codeRequested) model.verifyCode() else model.requestCode() },
            modifier = Modifier.fillMaxWidth().height(54.dp),
            enabled = canSend,
            shape = RoundedCornerShape(16.dp),
        ) {
            Text(
                when {
                    model.busy -> "در حال بررسی..."
                    model.codeRequested -> "ورود به حساب"
                    model.retrySeconds > 0 -> "ارسال مجدد (${formatSeconds(model.retrySeconds)})"
                    else -> "دریافت کد تأیید"
                },
                fontWeight = FontWeight.Bold,
            )
        }
        if (model.codeRequested) {
            // Resending is a separate button that stays disabled during the countdown, while
            // verifying with the main button is still possible.
            OutlinedButton(
                onClick = model::requestCode,
                modifier = Modifier.fillMaxWidth(),
                enabled = !model.busy && model.retrySeconds == 0,
            ) {
                // With 65 seconds left this reads "ارسال مجدد (1:05)".
                Text(if (model.retrySeconds > 0) "ارسال مجدد (${formatSeconds(model.retrySeconds)})" else "ارسال مجدد کد")
            }
            // This button has no enabled condition, so it can be pressed even while a request is
            // busy.
            OutlinedButton(
                onClick = model::changeNumber,
            ) { Text("تغییر شماره") }
        }
        Text(
            "ورود تنها پس از تأیید کد توسط سامانه رسمی سماک پلاس انجام می‌شود.",
            color = Color(0xFF9099A9), fontSize = 11.sp, textAlign = TextAlign.Center,
        )
    }
}

/** "1:05" for 65 seconds. */
private fun formatSeconds(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)
