/*
 * Compose screens for both ends of pairing a device with a computer. On the device side,
 * ComputerSection shows the current ComputerLink pairing or opens ComputerPairingDialog, which
 * gathers a computer from the platform finder plus a six-digit code, or a scanned offer. It runs
 * the pairing in a coroutine and turns failures into messages through pairingProblem. On the
 * computer side, ComputerHostSection shows the host status and the paired devices, and opens a
 * pairing window that ComputerWindowDialog counts down while it shows a QR image of the offer and,
 * on request, the digits.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.ComputerError
import com.bradania.latex.core.ComputerLink
import com.bradania.latex.core.ComputerProtocol
import com.bradania.latex.core.Texts
import kotlinx.coroutines.delay

/* Pairing this device with a computer (found on the network or scanned from
   its QR code, confirmed with a six-digit code), and the computer's own
   side: hosting, the pairing window and the list of paired devices. */

@Composable
fun ComputerSection(model: AppModel, link: ComputerLink) {
    val t = LocalTexts.current
    val ai = model.ai
    // Only the dependency this read creates matters; its value is discarded.
    ai.revision
    var pairing by remember { mutableStateOf(false) }

    // Re-reads the link once when the section appears.
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs this once each time the section enters composition.
        // The model is told of a change only when refresh reports one.
        if (link.refresh()) ai.changed()
    }

    SettingsSection(t.aiOwnComputer) {
        // A null pairing means no computer is paired, so the pair button is offered instead.
        val current = link.pairing
        if (current != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(t.computerPaired, modifier = Modifier.weight(1f))
                Text(current.computerName, fontWeight = FontWeight.SemiBold)
            }
            // The model is marked changed after forgetting so that other views reading it learn
            // the link is gone.
            TextButton(onClick = { link.forget(); ai.changed() }) {
                Text(t.computerUnpair)
            }
        } else {
            Button(onClick = { pairing = true }) { Text(t.computerPair) }
        }
        Footer(t.computerHowTo)
    }

    // The dialog closes through onDismiss, either on cancel or after a pairing succeeds.
    if (pairing) {
        ComputerPairingDialog(model, link, onDismiss = { pairing = false })
    }
}

@Composable
fun ComputerPairingDialog(
    model: AppModel, link: ComputerLink, onDismiss: () -> Unit
) {
    val t = LocalTexts.current
    // The finder may be null, and browse is then never called. The list stays empty and the
    // searching spinner keeps showing.
    val finder = model.platform.computerFinder
    // Empty while the search has found nothing yet.
    var computers by remember { mutableStateOf(emptyList<String>()) }
    var chosen by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on finder, so browsing restarts if the finder changes. Each callback replaces the
    // whole list rather than adding to it. The handle from browse, which may be null, goes to
    // BrowsingDisposable for when the effect leaves composition.
    DisposableEffect(finder) {
        val search = finder?.browse { computers = it }
        BrowsingDisposable(search)
    }

    // Shared by the code path and the scan path. It marks work as running and clears the last
    // message before launching. The model is marked changed and the dialog dismissed only after
    // how() returns. A thrown error leaves the dialog open with the mapped message.
    fun pair(how: suspend () -> Unit) {
        working = true
        problem = null
        scope.launchAction(
            onError = { problem = pairingProblem(t, it) },
            onDone = { working = false }
        ) {
            how()
            model.ai.changed()
            onDismiss()
        }
    }

    val scan = model.platform.rememberPairingScanner { result ->
        when (result) {
            is PairingScan.Found -> pair { pairScannedOffer(link, result) }
            // A scan that is not a pairing offer, or no usable scanner, shows a message without
            // starting work. Cancelled leaves any earlier message as it was.
            PairingScan.NotOurs -> problem = t.computerNotOurs
            PairingScan.Unavailable -> problem = t.computerScanUnavailable
            PairingScan.Cancelled -> {}
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(t.cancel) } },
        title = { Text(t.computerPair) },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(t.computerHowTo, style = MaterialTheme.typography.bodyMedium)
                // scan is null when the platform offers no scanner, and the button is then left
                // out.
                if (scan != null) {
                    OutlinedButton(onClick = scan, enabled = !working) { Text(t.computerScan) }
                }
                Text(t.computerPickPc, style = MaterialTheme.typography.bodyMedium)
                if (computers.isEmpty()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        SmallSpinner()
                        Footer(t.computerSearching)
                    }
                }
                // Each row carries the raw entry string. Selecting a row clears the code, so
                // digits typed for one computer are never sent to another.
                computers.forEach { computer ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { chosen = computer; code = "" }
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = chosen == computer, onClick = null)
                        Text(
                            ComputerProtocol.computerName(computer),
                            modifier = Modifier.padding(start = 8.dp)
                        )
                    }
                }
                // The code field appears only once a computer is chosen. Its filter keeps digits
                // and then truncates, so pasting "12-34 567" keeps "1234567" and stores "123456".
                chosen?.let { computer ->
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.filter(Char::isDigit).take(6) },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text(t.computerCodePrompt(ComputerProtocol.computerName(computer)))
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true
                    )
                    Button(
                        onClick = { pair { link.pair(computer, code) } },
                        // Only a complete six-digit code, and not while a
                        // request is still running.
                        enabled = !working && code.length == 6
                    ) { Text(t.computerPairButton) }
                }
                // working is reset by onDone, so the spinner hides whether pairing succeeded or
                // failed.
                if (working) SmallSpinner()
                ProblemText(problem)
            }
        }
    )
}

/**
 * Only the two known protocol errors get their own text. Any other throwable, such as a network
 * failure, is reported as the computer being unreachable.
 */
fun pairingProblem(t: Texts, error: Throwable): String = when (error) {
    ComputerError.WindowClosed -> t.computerWindowClosed
    ComputerError.CodeRejected -> t.computerCodeWrong
    else -> t.computerUnreachable
}

@Composable
fun ComputerHostSection(model: AppModel, host: ComputerHostModel) {
    val t = LocalTexts.current
    model.ai.revision
    var showWindow by remember { mutableStateOf(false) }

    SettingsSection(t.hostTitle) {
        SettingSwitch(t.hostSwitch, host.on, ComputerHostTurn(host))
        Footer(t.hostFooter)
        // Status details, readiness notes and the start button appear only while hosting is
        // switched on. The paired-device list below shows either way.
        if (host.on) {
            when (val status = host.status) {
                is ComputerHostModel.Status.Listening -> {
                    Footer(t.hostListening(status.address))
                    // Only these two OS strings add a firewall hint; any other value shows none.
                    when (model.platform.client.os) {
                        "windows" -> Footer(t.hostFirewallWindows)
                        "linux" -> Footer(t.hostFirewallLinux(status.port))
                    }
                }
                ComputerHostModel.Status.Opening -> SmallSpinner()
                ComputerHostModel.Status.NoNetwork -> ProblemText(t.hostNoNetwork)
                ComputerHostModel.Status.Stopped -> ProblemText(t.hostStopped)
                ComputerHostModel.Status.Failed -> ProblemText(t.hostFailed)
                ComputerHostModel.Status.Off -> {}
            }
            Footer(if (host.mathReady) t.hostMathReady else t.hostMathMissing)
            // A null local value shows the missing message instead of a name.
            Footer(host.local?.let { t.hostLocal(it.displayName) } ?: t.hostLocalMissing)
            if (host.status is ComputerHostModel.Status.Listening) {
                // openWindow runs before the dialog is shown so that host.window is already set
                // when the dialog first reads it.
                Button(onClick = { host.openWindow(); showWindow = true }) { Text(t.hostStart) }
            }
        }
        if (host.paired.isNotEmpty()) {
            Text(t.hostDevices, style = MaterialTheme.typography.labelLarge)
            for (device in host.paired) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(device.name, modifier = Modifier.weight(1f))
                    TextButton(onClick = { host.forget(device) }) { Text(t.hostForget) }
                }
            }
        }
    }

    if (showWindow) {
        // Every way of closing the dialog also closes the host's window: cancel, tapping outside,
        // or the countdown expiring.
        ComputerWindowDialog(model, host, onDismiss = { showWindow = false; host.closeWindow() })
    }
}

@Composable
fun ComputerWindowDialog(model: AppModel, host: ComputerHostModel, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val window = host.window
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Counts the window down once a second and closes the dialog when it expires.
    LaunchedEffect(window) {
        // Keyed on window, so a new window restarts the countdown. With a null window the loop is
        // skipped and onDismiss runs at once. A window expiring 90 s after opening ticks about 90
        // times before closing.
        while (window != null && now < window.expiresAt) {
            delay(1000L)
            now = System.currentTimeMillis()
        }
        onDismiss()
    }

    // Returning here draws nothing for a missing window while the effect above still dismisses.
    if (window == null) return

    // Integer division truncates, so 59_800 ms left shows 59. Any overrun past expiry gives a
    // negative value, which is clamped to 0.
    val secondsLeft = ((window.expiresAt - now) / 1000L).toInt().coerceAtLeast(0)
    val offer = host.offer
    // Remembered per offer, so the image is rebuilt only when the offer changes and not on every
    // one-second tick. When there is no offer, no image is shown.
    val qr = remember(offer) { offer?.let { model.platform.qrImage(it, 640) } }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(t.cancel) } },
        title = { Text(t.hostStart) },
        text = {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                qr?.let {
                    Image(
                        it,
                        contentDescription = t.hostQrAlt,
                        modifier = Modifier.size(260.dp),
                        filterQuality = FilterQuality.None
                    )
                }
                Text(t.hostQr(secondsLeft), style = MaterialTheme.typography.bodyMedium)
                Footer(t.hostQrFallback)
                // The digits stay hidden until requested; the button below asks the host to reveal
                // them.
                if (window.digitsShown) {
                    Text(t.hostDigits(secondsLeft), style = MaterialTheme.typography.bodyMedium)
                    // "123456" is shown as "123 456". Forced left-to-right keeps the two groups in
                    // order under right-to-left layouts.
                    Text(
                        window.code.chunked(3).joinToString(" "),
                        style = MaterialTheme.typography.displaySmall.copy(
                            fontFamily = FontFamily.Monospace,
                            textDirection = TextDirection.Ltr
                        )
                    )
                } else {
                    TextButton(onClick = ComputerHostShowDigits(host)) { Text(t.hostShowDigits) }
                }
            }
        }
    )
}
