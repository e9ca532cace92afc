package com.bradania.latex.ui

import androidx.compose.runtime.MutableState

/** Deletes the server copies, then marks "server" as done. */
private suspend fun clearServerCopies(model: AppModel, done: MutableState<String?>) {
    model.deleteServerCopies()
    // Reached only if deleteServerCopies returns normally; an exception leaves done unchanged.
    done.value = "server"
}
