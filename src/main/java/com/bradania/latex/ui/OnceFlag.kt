package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A flag that can be set exactly once, persisted and observed through Compose state. */
internal class OnceFlag(private val prefs: Prefs, private val key: String) {
    /**
     * Read from prefs once, when the flag is built; later writes to the key through other paths
     * are not picked up.
     */
    var isSet by mutableStateOf(prefs.bool(key, false))
        private set

    /** Sets the flag permanently; calling it again has no effect. */
    fun set() {
        // Repeat calls return here and never rewrite the pref.
        if (isSet) return
        isSet = true
        prefs.putBool(key, true)
    }
}
