package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.AIRoute
import com.bradania.latex.core.AIRouter
import com.bradania.latex.core.AIRouting
import com.bradania.latex.core.AITask
import com.bradania.latex.core.DeviceMathRecognizer
import com.bradania.latex.core.HttpMathModelFetcher
import com.bradania.latex.core.MathEngine
import com.bradania.latex.core.MathHostJob
import com.bradania.latex.core.MathInput
import com.bradania.latex.core.MathModelPin
import com.bradania.latex.core.MathModelStore
import com.bradania.latex.core.MathRecognizer
import com.bradania.latex.core.MathRoute
import com.bradania.latex.core.OwnKeyEndpoint
import com.bradania.latex.core.OwnKeyMathTransport
import com.bradania.latex.core.Plan
import com.bradania.latex.core.VisionMathRecognizer
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The device math reader.
 *
 * It owns the downloadable model, the session's recogniser built on it, and the choice of
 * which engine reads a page. No download starts on its own: [install] has to be called.
 */
class MathReader(
    platform: Platform,
    private val account: AccountModel,
    private val ai: AIModel,
) {
    /** The model the app asks for. */
    val pin: MathModelPin = MathModelPin.ONNX

    /** Where this platform's models live, and how they are fetched. */
    internal val store = MathModelStore(platform.modelsRoot, pin, HttpMathModelFetcher())

    /** The model in a development folder, when the platform names one and it can be used. */
    private val development = platform.mathModelFolder?.let {
        // If the development folder cannot be used, it yields no model rather than an error.
        runCatching { MathModelStore.development(it, pin.runtime) }.getOrNull()
    }

    /** Whether reading happens on this device at all, for the session. */
    val onDevice = platform.mathOnDevice

    /** The model as it stands now: the development one, or the one in its own directory.
     *  A device that does not read has none, whatever a stray folder holds. */
    private val folder: java.io.File?
        get() = if (onDevice) development ?: store.getInstalled() else null

    /** Whether a model is in this device's storage. */
    val modelHere: Boolean get() = folder != null

    /** The state of the model, as the shelf shows it. */
    sealed interface ModelState {
        /** No model installed. */
        data object Absent : ModelState

        /** Being downloaded; [progress] as the store reports it. */
        data class Downloading(val progress: Double) : ModelState

        /** Installed and ready to read. */
        data object Installed : ModelState

        /** The download failed; [detail] says why. */
        data class Failed(val detail: String) : ModelState
    }

    /** Observable state of the model. */
    var model: ModelState by mutableStateOf(
        if (folder != null) ModelState.Installed else ModelState.Absent,
    )
        private set

    /** The one download this reader allows at a time. */
    private var download: Job? = null

    /** The reader's own scope for downloads and file work. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The device recogniser and the model folder it was built on. */
    private var deviceRecognizer: Pair<File, DeviceMathRecognizer>? = null

    /** Chooses how a page of [kind] is read, from the account, the AI routing and what this
     *  device can do. */
    fun route(kind: MathInput.Kind): MathRoute {
        val router = ai.router
        // A page can be read in the cloud on any plan but FREE, and with premium only on PLUS.
        val available = MathRoute.Available(
            cloud = account.plan != Plan.FREE,
            premium = account.plan == Plan.PLUS,
            computer = router.computerTakes(AITask.MATH),
            ownKey = ownKey(router) != null,
            declaredInMainland = router.region.mainland,
            onDevice = onDevice,
        )
        return MathRoute.choose(kind, router.engine(AITask.MATH), available)
    }

    /** The recogniser for [engine], or null when none can be had now - no model, no computer
     *  that may take the page, no key.
     *
     *  The device recogniser is built on first demand and kept until the model folder changes. */
    fun recognizer(engine: MathEngine): MathRecognizer? = when (engine) {
        // A recogniser is reused only while the folder is unchanged; the `return` leaves the whole
        // function with it. On any other folder, the old one is closed before a new one replaces
        // it.
        MathEngine.DEVICE -> folder?.let { dir ->
            deviceRecognizer?.let { (folder, built) ->
                if (folder == dir) return built
                built.close()
            }
            DeviceMathRecognizer(dir).also { deviceRecognizer = dir to it }
        }

        MathEngine.OWN_KEY -> {
            val router = ai.router
            val endpoint = ownKey(router)
            // This is null when math is not routed to an own-key endpoint now.
            if (endpoint == null) null else VisionMathRecognizer(
                engine = MathEngine.OWN_KEY,
                transport = OwnKeyMathTransport(ai.client, endpoint, router::withholds),
            )
        }

        // Only a paired computer that the router lets take math.
        MathEngine.COMPUTER -> ai.computer?.takeIf { ai.router.computerTakes(AITask.MATH) }?.let { link ->
            MathHostJob.Client { body -> link.send("latex-math", 1, body) }
        }

        // No recogniser for this engine here.
        MathEngine.MATHPIX -> null
    }

    /** The own-key endpoint, when math is routed to one now. */
    private fun ownKey(router: AIRouter): OwnKeyEndpoint? =
        ((router.route(AITask.MATH) as? AIRouting.Ready)?.route as? AIRoute.OwnKey)?.endpoint

    /** Downloads the pinned model, unless this device does not read, a download is running,
     *  or a model is already here. */
    fun install() {
        // Any one of these conditions makes the call do nothing. That makes repeated taps
        // harmless.
        if (!onDevice || download?.isCompleted == false || folder != null) return
        // The state is set before the job starts, so the shelf shows the download at once.
        // Progress updates are applied only while the state is still Downloading.
        model = ModelState.Downloading(0.0)
        download = scope.launch {
            model = try {
                store.install { progress ->
                    if (model is ModelState.Downloading) model = ModelState.Downloading(progress)
                }
                ModelState.Installed
            } catch (cancelled: CancellationException) {
                // Cancelled: nothing installed.
                ModelState.Absent
            } catch (error: Exception) {
                // CancellationException is an Exception, so it is caught first. Otherwise a
                // cancelled download would show as Failed instead of Absent; so would a stopped one
                // whose pending request then fails. A failure with no message falls back to the
                // exception's class name.
                if (!isActive) ModelState.Absent else ModelState.Failed(error.message ?: error::class.java.simpleName)
            } finally {
                // This clears the slot on every outcome, so [install] can run again. Because it
                // runs before the job completes, a caller that joined the job sees null here.
                download = null
            }
        }
    }

    /** Stops a download in progress. */
    fun cancelDownload() {
        // A cancelled job ends with the model Absent.
        download?.cancel()
    }

    /** Removes the model and downloads it again, once any running download has stopped. */
    fun reinstall() {
        // The running job is captured now, so the launched block waits for that job and not a
        // later one.
        val stopping = download
        // The recogniser is closed and dropped before its files are removed, so it is never reused
        // on a deleted folder.
        deviceRecognizer?.second?.close()
        deviceRecognizer = null
        scope.launch {
            stopping?.cancelAndJoin()
            store.remove()
            model = ModelState.Absent
            // The join above has already ended the old job, so this call starts a fresh download.
            install()
        }
    }

    /** Deletes the downloaded model; the recogniser built on it is closed first. */
    fun remove() {
        download?.cancel()
        deviceRecognizer?.second?.close()
        deviceRecognizer = null
        scope.launch {
            store.remove()
            // A development folder still counts as an installed model.
            model = if (folder != null) ModelState.Installed else ModelState.Absent
        }
    }
}
