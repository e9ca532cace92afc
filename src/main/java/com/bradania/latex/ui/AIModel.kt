package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import com.bradania.latex.core.AIRegion
import com.bradania.latex.core.AIRequest
import com.bradania.latex.core.AIRouter
import com.bradania.latex.core.AITask
import com.bradania.latex.core.ComputerClient
import com.bradania.latex.core.ComputerError
import com.bradania.latex.core.ComputerLink
import com.bradania.latex.core.ComputerPairingStore
import com.bradania.latex.core.Http
import com.bradania.latex.core.MainlandAIConfig
import com.bradania.latex.core.MainlandAIRules
import com.bradania.latex.core.OwnKeyClient
import com.bradania.latex.core.OwnKeyEndpoint
import com.bradania.latex.core.OwnKeySettings
import com.bradania.latex.core.Texts
import com.bradania.latex.core.UrlConnectionHttp

/**
 * How help is reached: the user's own key endpoint, or a paired companion computer where the
 * platform can find one.
 */
class AIModel(
    private val platform: Platform,
    private val http: Http = UrlConnectionHttp(readTimeoutMs = 120_000),
    private val mathOnDevice: () -> Boolean = { false },
    private val rules: () -> MainlandAIConfig?,
) {
    val settings = OwnKeySettings(platform.prefs, platform.secrets)

    /** The companion computer, when this platform can find one ([ComputerFinder]). */
    val computer: ComputerLink? =
        platform.computerFinder?.let { finder ->
            val pairing = ComputerPairingStore(platform.prefs, platform.secrets)
            // The identity is a lambda, so pairing.deviceId is read each time it is needed.
            ComputerLink(
                pairing,
                ComputerClient(),
                { ComputerClient.Identity(pairing.deviceId, platform.deviceName) },
                finder::resolve,
            )
        }

    /** The router over the own-key settings, the companion computer and on-device math. */
    val router: AIRouter
        get() {
            // Read so that observers follow settings changes.
            revision
            // A new router is built on each read. Every task but FIX asks the computer for
            // "latex-math", and on-device math counts only for MATH when mathOnDevice() holds.
            return AIRouter(
                settings,
                AIRegion(mainland, platform.storeBuild, rules),
                computer?.let { link ->
                    { task: AITask -> link.offers(if (task == AITask.FIX) "latex-fix" else "latex-math") }
                },
                { it == AITask.MATH && mathOnDevice() },
            )
        }

    val fixOffered: Boolean
        get() = router.isOffered(AITask.FIX)

    val mathElsewhereOffered: Boolean
        get() = fixOffered

    /** Snapshot-backed revision: bumped on every settings change. */
    var revision by mutableIntStateOf(0)
        private set

    // Read once at construction, so later region changes are not seen. The router getter is the
    // only reader, and it runs after this is set.
    private val mainland = MainlandAIRules.isMainland(platform.regions())

    // Call this after every settings change, or readers of router keep the old answer.
    fun changed() {
        revision++
    }

    // A fresh client on each read, all sharing the same http.
    val client: OwnKeyClient
        get() = OwnKeyClient(http)

    /** "List models from the endpoint" in the settings dialog: the endpoint's model list. */
    suspend fun listModels(endpoint: OwnKeyEndpoint): List<String> = client.models(endpoint)

    /** The "test connection" button in the settings dialog: one tiny request, then a connected status.
     *  The reply is discarded; a failure is thrown before any status is returned. */
    suspend fun test(endpoint: OwnKeyEndpoint, t: Texts): String {
        client.complete(
            endpoint,
            AIRequest("Answer with one word.", "Say OK.", maxTokens = 16),
        )
        return t.aiConnected
    }

    // Unknown job codes and any other error fall back to aiUnreadable. The job code "unreadable"
    // maps to mathFailed instead.
    fun message(
        t: Texts,
        error: Throwable,
    ): String =
        when (error) {
            ComputerError.NotPaired -> t.aiNeedsSetup
            ComputerError.Unreachable -> t.computerUnreachable
            ComputerError.Refused -> t.computerRefused
            is ComputerError.Job ->
                when (error.code) {
                    "unreadable" -> t.mathFailed
                    "failed" -> t.computerFailed
                    "refused" -> t.aiErrorRefused
                    "no_engine" -> t.computerNoEngine
                    else -> t.aiUnreadable
                }
            OwnKeyClient.Failure.Unauthorized -> t.aiErrorUnauthorized
            OwnKeyClient.Failure.RateLimited -> t.aiErrorRateLimited
            OwnKeyClient.Failure.Refused -> t.aiErrorRefused
            is OwnKeyClient.Failure.Rejected -> t.aiErrorRejected(error.detail)
            OwnKeyClient.Failure.Unavailable -> t.aiErrorUnavailable
            OwnKeyClient.Failure.Network -> t.aiErrorNetwork
            OwnKeyClient.Failure.Empty -> t.aiErrorEmpty
            else -> t.aiUnreadable
        }
}
