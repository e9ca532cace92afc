package com.bradania.latex.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

// Helpers shared by the screens and dialogs of this package.

/** Runs [block]; a failure other than cancellation goes to [onError], and [onDone] runs in any case. */
fun CoroutineScope.launchAction(
    onError: suspend (Throwable) -> Unit,
    onDone: () -> Unit = {},
    block: suspend () -> Unit,
): Job = launch {
    try {
        block()
    } catch (e: Throwable) {
        rethrowIfCancelled(e)
        onError(e)
    } finally {
        onDone()
    }
}

/** Lets a cancellation go on up instead of being reported as a failure. */
fun rethrowIfCancelled(e: Throwable) {
    if (e is CancellationException) throw e
}

/** Keeps a path, a name or LaTeX left to right inside right-to-left text. */
fun String.ltr(): String = "\u2066$this\u2069"

@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    destructive: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val t = LocalTexts.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(); onDismiss() },
                colors = if (destructive) ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                else ButtonDefaults.textButtonColors(),
            ) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t.cancel) } },
    )
}

@Composable
fun NoticeDialog(title: String, message: String, button: String? = null, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onDismiss) { Text(button ?: LocalTexts.current.close) } },
    )
}

@Composable
fun AppDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit = {},
    dismiss: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    AlertDialog(onDismissRequest = onDismissRequest, confirmButton = dismiss, title = title, text = content)
}

/** An error line under a form; nothing while there is none. */
@Composable
fun ProblemText(text: String?) {
    if (text == null) return
    Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

/** Button content: a spinner while the action runs, else its label. */
@Composable
fun BusyLabel(busy: Boolean, text: String) {
    if (busy) SmallSpinner() else Text(text)
}

@Composable
fun SmallSpinner() {
    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
}
