package com.bradania.latex.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import com.bradania.latex.core.Plan
import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.Texts

/** What a plan is called, from any screen. */
fun Texts.planName(plan: Plan): String = when (plan) {
    Plan.FREE -> planFree
    Plan.PRO -> "Pro"
    // An alphabetic product name carrying one directional mark
    Plan.PLUS -> COMPILE_PLUS
    Plan.TRIAL -> planTrial
}

const val COMPILE_PLUS = "Compile+\u200e"

/**
 * Signs in by email: a code is sent to the address and confirmed with its six digits.
 */
@Composable
fun SignInDialog(
    model: AppModel,
    onDismiss: () -> Unit,
    onSignedIn: () -> Unit = {},
) {
    val texts = localTexts.current
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val sentTo = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    // Falls back to "en" when the platform lists no languages.
    val language = model.platform.uiLanguages.firstOrNull() ?: "en"

    fun attempt(work: suspend () -> Unit) {
        // A second tap while a request runs is dropped, so only one send or confirm is in flight.
        if (busy.value) return
        busy.value = true
        problem.value = null
        launchAction(
            scope,
            {
                // After a code has been sent, the server's invalid_request is taken to mean a
                // malformed code, so the code-format hint is shown instead of the generic error.
                problem.value = if (
                    it is BradaniaApiError &&
                    it.code == "invalid_request" &&
                    sentTo.value != null
                ) {
                    texts.codeFormat
                } else {
                    describe(texts, it)
                }
            },
            { busy.value = false },
            work,
        )
    }

    fun send() {
        val value = email.value.trim()
        if (!value.matches(Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$"""))) {
            problem.value = texts.invalidEmail
            return
        }
        attempt {
            sendCode(model, value, language, sentTo, code)
        }
    }

    fun confirm() {
        // Non-digits are stripped, so "123 456" becomes "123456". Confirming also needs an address
        // a code was sent to.
        val sixDigits = code.value.filter { it.isDigit() }
        val address = sentTo.value
        if (sixDigits.length != 6 || address == null) {
            problem.value = texts.codeFormat
            return
        }
        attempt {
            confirmCode(model, address, sixDigits, onSignedIn, onDismiss)
        }
    }

    // Outside taps and back presses are ignored while busy.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text(texts.signInTitle) },
        text = {
            SignInDialogContent(texts,
                    { send() },
                    { confirm() },
                    sentTo,
                    email,
                    busy,
                    problem,
                    code,
                    scope,
                    model,
                    language,
                )
        },
        confirmButton = {
            SignInConfirmButton(
                        {
                            send()
                        },
                        {
                            confirm()
                        },
                        sentTo,
                        busy,
                        texts,
                    )
        },
        dismissButton = {
            SignInDismissButton(onDismiss, busy, texts)
        },
    )
}
