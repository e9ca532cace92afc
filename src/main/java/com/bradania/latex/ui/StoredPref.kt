package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Una opción persistida en [AppSettings.prefs]. Materializa el valor en estado
 *  observable al declararla y lo persiste en cada escritura con el serializador propio. */
class StoredPref<T>(
    read: (String?) -> T,
    private val settings: AppSettings,
    private val key: String,
    private val write: (T) -> String,
) : ReadWriteProperty<Any?, T> {
    /**
     * Prefs is read only once, when the delegate is created; later reads come from the Compose
     * state.
     */
    var value: T by mutableStateOf(read(settings.prefs.string(key)))

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // If putString throws, the in-memory value has already changed.
        this.value = value
        settings.prefs.putString(key, write(value))
    }
}
