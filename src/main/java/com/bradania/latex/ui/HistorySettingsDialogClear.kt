package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun historySettingsDialogClear(
    model: AppModel,
    usage: MutableState<Long?>
) {
    // Removing and re-reading usage both run on IO; usage changes only after both finish.
    val usedAfter = withContext(Dispatchers.IO) {
        model.history.removeAll()
        model.history.usage()
    }
    usage.value = usedAfter
}
