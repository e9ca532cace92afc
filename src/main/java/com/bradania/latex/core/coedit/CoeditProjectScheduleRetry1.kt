package com.bradania.latex.core.coedit

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

/** Waits [wait] seconds, then clears the pending retry and reconnects. */
internal suspend fun CoeditProject.scheduleRetry(wait: Int) {
    // delay is cancellable, so cancelling here skips reconnecting and leaves retry set.
    delay(wait.seconds)
    retry = null
    connect()
}
