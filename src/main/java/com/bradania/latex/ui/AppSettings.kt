package com.bradania.latex.ui

import com.bradania.latex.core.Appearance
import com.bradania.latex.core.EditorPreferences
import com.bradania.latex.core.HistoryStore
import com.bradania.latex.core.PDFPageLook
import com.bradania.latex.core.PageColor
import java.net.URI

/** Preferencias observables. Cada cambio se persiste en [prefs].
 *
 *  Las opciones persistidas llevan la persistencia y los defaults en la propia propiedad.
 *  Se expone por eje: cada una con su `changeX` y un getter. */
class AppSettings(
    internal val prefs: Prefs,
    private val override: Pair<String, String?>? = null,
) {
    /** Relay de colaboración que tiene precedencia sobre el ajuste guardado en
     *  [devCoeditRelay]. No se persiste. */
    var coeditOverride: String? = null

    /** Where GitHub's sign-in and API are reached instead of github.com (a debuggable build's setting). Not persisted. */
    var gitHubOverride: String? = null

    var keepWorkingCopy by flag("keepWorkingCopy", default = true)
        private set

    var devServer by text("devServer")
        private set

    var devToken by text("devToken")
        private set

    /** Relay de colaboración guardada en Ajustes. */
    var devCoedit by text("devCoedit")
        private set

    var devCoeditEmail by text("devCoeditEmail")
        private set

    var spellCheck by flag("spellCheck", default = true)
        private set

    var mathPreview by flag("mathPreview", default = true)
        private set

    var appearance by stored("appearance", Appearance::stored) { it.id }
        private set

    var editorFontSize by stored("editorFontSize", { EditorPreferences.fontSize(it?.toIntOrNull()) }) { it.toString() }
        private set

    var completion by flag("completion", default = true)
        private set

    var lineNumbers by flag("lineNumbers", default = false)
        private set

    var darkPdfPages by flag("darkPdfPages", default = false)
        private set

    var pageColor by stored("pageColor", PageColor.Companion::stored) { it.stored }
        private set

    var keepsHistory by flag("history.on", default = true)
        private set

    var historyDays by number("history.days", HistoryStore.Limits.STANDARD.days)
        private set

    /**
     * Bytes convert to whole MB, rounding down: 524288000 shr 20 = 500.
     */
    var historyMegabytes by number("history.megabytes", (HistoryStore.Limits.STANDARD.bytes shr 20).toInt())
        private set

    /** Si es falso, se ignoran los ajustes de desarrollo guardados. */
    var allowSaved: Boolean = true

    val pdfPageLook get() = PDFPageLook(darkPdfPages, pageColor)

    /** Límites del historial (días/MB persistidos por separado, bytes = MB × 2²⁰). */
    val historyLimits get() = HistoryStore.Limits(historyDays, historyMegabytes.toLong() shl 20)

    fun changeKeepsHistory(v: Boolean) { keepsHistory = v }
    /**
     * Any Int is stored here and in changeHistoryMegabytes, not only the values in the companion
     * lists.
     */
    fun changeHistoryDays(v: Int) { historyDays = v }
    fun changeHistoryMegabytes(v: Int) { historyMegabytes = v }
    fun changeKeepWorkingCopy(v: Boolean) { keepWorkingCopy = v }
    fun changeSpellCheck(v: Boolean) { spellCheck = v }
    fun changeMathPreview(v: Boolean) { mathPreview = v }
    fun changeAppearance(v: Appearance) { appearance = v }
    /**
     * The size is normalized first and written only if it changes, so repeated taps at a limit do
     * not rewrite prefs.
     */
    fun changeEditorFontSize(v: Int) { val s = EditorPreferences.fontSize(v); if (s != editorFontSize) editorFontSize = s }
    fun changeCompletion(v: Boolean) { completion = v }
    fun changeLineNumbers(v: Boolean) { lineNumbers = v }
    fun changeDarkPdfPages(v: Boolean) { darkPdfPages = v }
    fun changePageColor(v: PageColor) { if (v != pageColor) pageColor = v }

    fun changeDevServer(v: String) { devServer = v.trim() }
    /**
     * The value is trimmed so whitespace-only input is stored as empty, which usesDevServer treats
     * as no token.
     */
    fun changeDevToken(v: String) { devToken = v.trim() }
    fun changeDevCoedit(v: String) { devCoedit = v.trim() }
    fun changeDevCoeditEmail(v: String) { devCoeditEmail = v.trim() }

    /** Relay de colaboración efectiva. Precedencia: [coeditOverride] > ajuste guardado
     *  (solo si [allowSaved]) > nada. Solo se acepta una URL http/https. */
    val devCoeditRelay: String? get() {
        // An override wins even when allowSaved is false. If the override is not an http/https
        // URL, the result is null and it does not fall back to the saved value.
        val saved = coeditOverride
            ?: devCoedit.takeIf { allowSaved }
        // An unparsable string makes URI throw, and runCatching turns that into false, so this
        // getter never throws.
        return saved?.takeIf { runCatching { URI(it).scheme in setOf("http", "https") }.getOrDefault(false) }
    }

    /** URL efectiva del servidor: override > ajuste guardado. */
    val serverUrl: String get() = override?.first ?: devServer

    /** Token efectivo del servidor: override > ajuste guardado. */
    val serverToken: String get() = override?.second ?: devToken

    /** Verdadero si hay override o se permiten ajustes guardados, hay token y la URL
     *  efectiva es http/https. */
    val usesDevServer: Boolean get() = (override != null || allowSaved)
            && serverToken.isNotEmpty()
            && runCatching { URI(serverUrl).scheme in setOf("http", "https") }.getOrDefault(false)

    /**
     * Only the exact text "true" or "false" is read; anything else, or a missing key, gives the
     * default.
     */
    private fun flag(key: String, default: Boolean) = stored(key, { it?.toBooleanStrictOrNull() ?: default }) { it.toString() }

    /**
     * Text that is not a number or is out of Int range reads as the default.
     */
    private fun number(key: String, default: Int) = stored(key, { it?.toIntOrNull() ?: default }) { it.toString() }

    private fun text(key: String) = stored(key, { it ?: "" }) { it }

    private fun <T> stored(key: String, read: (String?) -> T, write: (T) -> String) = StoredPref(read, this, key, write)

    companion object {
        val HISTORY_DAYS = listOf(7, 30, 90)
        val HISTORY_MEGABYTES = listOf(100, 500, 2048)
    }
}
