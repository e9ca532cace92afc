package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.AITask
import com.bradania.latex.core.ComputerHost
import com.bradania.latex.core.ComputerOffer
import com.bradania.latex.core.ComputerProtocol
import com.bradania.latex.core.FixHostJob
import com.bradania.latex.core.MathEngine
import com.bradania.latex.core.MathHostJob
import com.bradania.latex.core.OwnKeyEndpoint
import com.bradania.latex.core.OwnKeyMathTransport
import com.bradania.latex.core.PairedDevices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Opens this computer's door to paired devices and answers the fix and math jobs
 * that come through it.
 */
class ComputerHostModel(
    internal val platform: Platform,
    internal val door: ComputerDoor,
    internal val ai: AIModel,
    internal val math: MathReader,
    internal val updates: AppUpdateModel,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    val devices = PairedDevices(platform.secrets)

    /**
     * Restored from prefs at construction and false until turned on; start() opens the door when
     * it is true.
     */
    var on by mutableStateOf(platform.prefs.bool(ON, false))
        private set

    /** The door's own state, separate from [on] because opening takes a moment and can fail. */
    sealed interface Status {
        data object Off : Status
        data object Opening : Status
        data class Listening(val address: String, val port: Int) : Status
        data object Stopped : Status
        data object NoNetwork : Status
        data object Failed : Status
    }

    var status by mutableStateOf<Status>(Status.Off)
        internal set

    /** The pairing window that is open, if any. */
    var window by mutableStateOf<PairedDevices.Window?>(null)
        private set

    /** What is already paired with this computer. */
    var paired by mutableStateOf<List<PairedDevices.Device>>(emptyList())
        private set

    val host: ComputerHost = ComputerHost(
        devices, door::computerName, ::job,
        {
            // ComputerHost calls this back; it drops the pairing window and reloads the paired
            // list.
            window = null
            paired = devices.all()
        },
    )

    /** The job that keeps the door open or closes it; each new one waits for the previous one. */
    private var watch: Job? = null

    fun start() {
        paired = devices.all()
        if (on) open()
    }

    fun turn(value: Boolean) {
        on = value
        platform.prefs.putBool(ON, value)
        if (value) open() else close()
    }

    /** Stop listening but remember that the member asked, so the door opens again next time. */
    fun stop() {
        watch?.cancel()
        runCatching { door.close() }
        status = Status.Stopped
    }

    private fun open() {
        val earlier = watch
        // Cancelling alone does not wait, so the new job joins the earlier one below; otherwise a
        // close still running from close() could shut the door this job just opened.
        earlier?.cancel()
        status = Status.Opening
        watch = scope.launch {
            // Wait for the previous job to finish before listening.
            earlier?.join()
            updates.ask(true)
            // Each pass repeats every WATCH_MS (10 minutes). A Failed or NoNetwork status is
            // retried only on a later pass, while a Listening door is left as it is.
            while (isActive) {
                if (updates.computerHostOff) {
                    // The door is closed only if it was listening, but any open pairing window is
                    // dropped on every pass while the host is off.
                    if (status is Status.Listening) runCatching { door.close() }
                    closeWindow()
                    status = Status.Stopped
                } else if (status !is Status.Listening) {
                    val next = listen()
                    // A job cancelled during listen leaves the status to whoever cancelled it.
                    if (isActive) status = next
                }
                delay(WATCH_MS)
                updates.ask(false)
            }
        }
    }

    internal fun listen(): Status = try {
        // Port 0 is used when nothing is stored or the stored text is not a number.
        val port = platform.prefs.string(PORT)?.toIntOrNull() ?: 0
        val listening = door.open(host, port)
        if (listening != null) {
            // Remember the port so the door reopens on the same one.
            platform.prefs.putString(PORT, listening.port.toString())
            Status.Listening(listening.address, listening.port)
        } else {
            Status.NoNetwork
        }
    } catch (_: Exception) {
        Status.Failed
    }

    /** Close the door once the previous job has finished. */
    private fun close() {
        val earlier = watch
        // Status turns Off at once, even though the door closes only after the earlier job ends.
        earlier?.cancel()
        closeWindow()
        status = Status.Off
        watch = scope.launch {
            earlier?.join()
            runCatching { door.close() }
        }
    }

    /** Open a pairing window. */
    fun openWindow() {
        window = devices.openWindow()
    }

    /** Open a pairing window that shows digits. */
    fun showDigits() {
        scope.launch { window = devices.showDigits() }
    }

    fun closeWindow() {
        devices.closeWindow()
        window = null
    }

    /** Forget one computer without touching the rest. */
    fun forget(device: PairedDevices.Device) {
        scope.launch {
            devices.forget(device.id)
            paired = devices.all()
        }
    }

    /** Runs the work that came through this computer's own door. */
    internal suspend fun job(service: String, version: Int, body: ByteArray): ByteArray? = when {
        // Any version other than 1, or an unknown service, gets null rather than an encoded error.
        version != 1 -> null
        service == "latex-fix" -> {
            val router = ai.router
            // On timeout the caller still gets an encoded response
            // carrying the "failed" error.
            val response = withTimeoutOrNull(ComputerProtocol.HOST_WAIT_MS) {
                FixHostJob.handle(FixHostJob.decodeRequest(body), router.localEndpoint(AITask.FIX), ai.client::complete)
            } ?: FixHostJob.Response(error = "failed")
            FixHostJob.encode(response)
        }
        service == "latex-math" -> {
            val router = ai.router
            // Math may also be read through this computer's own math endpoint, if it has one.
            val local = router.localEndpoint(AITask.MATH)?.let { OwnKeyMathTransport(ai.client, it, router::withholds) }
            val response = withTimeoutOrNull(ComputerProtocol.HOST_WAIT_MS) {
                MathHostJob.handle(
                    MathHostJob.decodeRequest(body),
                    math.recognizer(MathEngine.DEVICE),
                    local,
                    { png -> platform.decodeGray(png) ?: error("unreadable") },
                )
            } ?: MathHostJob.Response(error = "failed")
            MathHostJob.encode(response)
        }
        else -> null
    }

    /** Whether the on-device math model is present. */
    val mathReady: Boolean get() = math.modelHere

    /** This computer's own endpoint for math work, if it has one. */
    val local: OwnKeyEndpoint? get() = ai.router.localEndpoint(AITask.MATH)

    /** What another device needs to reach this door, while a window is open and the door is listening. */
    val offer: String?
        get() {
            val window = window ?: return null
            // Both a window and a listening door are needed, so the offer is null while opening,
            // stopped or failed.
            val open = status as? Status.Listening ?: return null
            return ComputerOffer(
                window.offerKey,
                door.serviceName,
                open.port,
                listOf(open.address),
            ).encode()
        }

    companion object {
        const val ON = "computer.door"
        const val PORT = "computer.port"

        /** How long to wait between checks while the door is open. */
        const val WATCH_MS = 600_000L
    }
}
