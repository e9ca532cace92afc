package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.AppUpdate
import com.bradania.latex.core.AppUpdateChecker
import com.bradania.latex.core.AppUpdateInfo
import com.bradania.latex.core.AppUpdatePolicy
import com.bradania.latex.core.MainlandAIConfig
import com.bradania.latex.core.Texts
import com.bradania.latex.core.UrlConnectionHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * UI state for app updates: the checker's current decision and an optional voluntary-update notice.
 */
class AppUpdateModel(
  private val checker: AppUpdateChecker?,
  private val target: (String?) -> String,
  private val openUrl: (String) -> Unit,
  private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
  /**
   * Starts from the checker's last known decision, and NONE without a checker, so nothing blocks
   * before a check runs.
   */
  var decision by mutableStateOf(checker?.decision ?: AppUpdatePolicy.Decision.NONE)
    private set

  /** A voluntary update to ask about — null once dismissed, or when there is none. */
  var notice by mutableStateOf(checker?.notice)
    private set

  /**
   * Only a REQUIRED decision blocks; voluntary updates come through notice instead.
   */
  val blocks: Boolean
    get() = decision.kind == AppUpdatePolicy.Kind.REQUIRED

  /** The mainland rules the checker has seen, if any. */
  val mainlandRules: MainlandAIConfig?
    get() = checker?.mainlandRules

  /**
   * Runs in the background and returns at once; without a checker it does nothing.
   */
  fun checkIfStale() {
    val checker = checker ?: return
    scope.launch {
      // A failed check is ignored; refresh still runs and copies whatever the checker now holds.
      runCatching { checker.checkIfStale() }
      refresh()
    }
  }

  private fun refresh() {
    val checker = checker ?: return
    decision = checker.decision
    notice = checker.notice
  }

  /** Whether the checker reports the computer host as turned off. */
  val computerHostOff: Boolean
    get() = checker?.computerHostOff == true

  /** Checks right away when [now], otherwise only if the last check is stale; then refreshes the state. */
  suspend fun ask(now: Boolean) {
    val checker = checker ?: return
    // Failures are swallowed so callers never see an exception; the state is refreshed either way.
    runCatching { if (now) checker.check() else checker.checkIfStale() }
    refresh()
  }

  /** The source's message for this version in the UI language, or the built-in text when there is none. */
  fun message(texts: Texts): String =
    checker?.cachedInfo?.messageFor(texts.language.id) ?: texts.updateRequiredBody

  /** Dismisses the current notice so it isn't asked about again. */
  fun dismissNotice() {
    // Nothing to dismiss means no call to the checker.
    val current = notice ?: return
    checker?.dismiss(current)
    // Cleared locally even with no checker, so the notice goes away at once.
    notice = null
  }

  /**
   * The decision's URL is mapped through target before opening; by default the current decision is
   * used.
   */
  fun update(decision: AppUpdatePolicy.Decision = this.decision) = openUrl(target(decision.url))

  /** `Prefs`-backed storage for the checker, keys under the `appUpdate.` prefix. */
  class PrefsStore(private val prefs: Prefs) : AppUpdateChecker.Store {
    // Stored as text; a missing or unparseable value reads as null.
    override var checkedAtMillis: Long?
      get() = prefs.string(CHECKED_AT)?.toLongOrNull()
      set(value) = prefs.putString(CHECKED_AT, value?.toString())

    override var answer: String?
      get() = prefs.string(ANSWER)
      set(value) {
        // If the answer couldn't be written, the answered-at time is cleared too.
        try {
          prefs.putString(ANSWER, value)
        } catch (_: Throwable) {
          answeredAtMillis = null
        }
      }

    override var dismissed: String?
      get() = prefs.string(DISMISSED)
      set(value) = prefs.putString(DISMISSED, value)

    override var answeredAtMillis: Long?
      get() = prefs.string(ANSWERED_AT)?.toLongOrNull()
      set(value) = prefs.putString(ANSWERED_AT, value?.toString())

    // These keys are persisted, so renaming one loses the stored value.
    companion object {
      const val CHECKED_AT = "appUpdate.checkedAt"
      const val ANSWER = "appUpdate.answer"
      const val ANSWERED_AT = "appUpdate.answeredAt"
      const val DISMISSED = "appUpdate.dismissed"
    }
  }

  companion object {
    /**
     * Builds the model with a checker when [enabled] and the client's version is a release version,
     * without one otherwise.
     */
    fun of(
      platform: Platform,
      enabled: Boolean = true,
    ): AppUpdateModel {
      val client = platform.client
      return AppUpdateModel(
        checker =
          if (enabled && AppUpdateInfo.isVersion(client.version)) {
            AppUpdateChecker(
              store = PrefsStore(platform.prefs),
              platform = AppUpdate.platform(client.os),
              version = client.version,
              build = client.build.toIntOrNull(),
              source =
                AppUpdate.source(
                  http = UrlConnectionHttp(10_000, 15_000),
                  endpoint = AppUpdate.endpoint(platform.apiBase),
                  client = client,
                ),
            )
          } else {
            // With no checker, every check is a no-op and the decision stays NONE.
            null
          },
        target = { given -> AppUpdate.target(given, client.os, platform.sideload, platform.intelMac) },
        openUrl = platform::openUrl,
      )
    }
  }
}
