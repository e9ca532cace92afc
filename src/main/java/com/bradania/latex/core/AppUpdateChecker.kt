package com.bradania.latex.core

/**
 * Asks the app-update source at most every [AppUpdatePolicy.CHECK_INTERVAL_MILLIS] and keeps its
 * answer in [store], so the decision, the notice and the mainland rules hold between starts.
 */
class AppUpdateChecker(
    private val store: Store,
    private val platform: String,
    private val version: String,
    private val build: Int?,
    private val source: suspend () -> String,
) {
    /** What the checker keeps: when it last checked, the answer and when it came, the dismissed notice. */
    interface Store {
        var checkedAtMillis: Long?
        var answer: String?
        var dismissed: String?
        var answeredAtMillis: Long?
    }

    /** This platform's part of the last answer; null before any answer or when it can't be read. */
    val cachedInfo: AppUpdateInfo?
        get() = store.answer?.let { runCatching { AppUpdateInfo.decode(it, platform) }.getOrNull() }

    val decision: AppUpdatePolicy.Decision
        get() = cachedInfo?.let { AppUpdatePolicy.decide(version, build, it) } ?: AppUpdatePolicy.Decision.NONE

    /** A recommended update the user has not dismissed. */
    val notice: AppUpdatePolicy.Decision?
        get() = decision.takeIf { it.kind == AppUpdatePolicy.Kind.RECOMMENDED && it.noticeKey != store.dismissed }

    /** The mainland AI rules of the last answer while they are in force. */
    val mainlandRules: MainlandAIConfig?
        get() = MainlandAIRules.inForce(cachedInfo?.aiMainland, store.answeredAtMillis, System.currentTimeMillis())

    val computerHostOff: Boolean
        get() = cachedInfo?.stopsComputerHost(version) == true

    /** Fetches the answer now and keeps this platform's part; a body without a platform table fails. */
    suspend fun check() {
        val body = source()
        val own = AppUpdateInfo.ownPart(body, platform) ?: throw IllegalArgumentException("not the app-update API's body")
        val now = System.currentTimeMillis()
        store.answeredAtMillis = now
        store.answer = own
        store.checkedAtMillis = now
    }

    suspend fun checkIfStale() {
        if (AppUpdatePolicy.isStale(store.checkedAtMillis, System.currentTimeMillis())) check()
    }

    /** Stops asking about this offer. */
    fun dismiss(decision: AppUpdatePolicy.Decision) {
        store.dismissed = decision.noticeKey
    }
}
