/*
 * Gives tests a Platform whose prefs and secrets are plain in-memory maps and whose sessions are
 * never kept. Its folders are paths under the given root that nothing here creates. copyText and
 * openUrl do nothing, and openPdf always throws an IOException. The folder picker is null and the
 * zip picker is a lambda that does nothing. Billing is built afresh on each call over this
 * platform's own openUrl.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.Composable
import com.bradania.latex.core.AppLanguage
import com.bradania.latex.core.BradaniaSession
import com.bradania.latex.core.ClientInfo
import com.bradania.latex.core.FamilyFiles
import com.bradania.latex.core.SecretStore
import com.bradania.latex.core.SessionStore
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** A platform for tests: folders under [root], settings and secrets in memory, no store. */
class TestPlatform(root: File, override val familyFiles: FamilyFiles? = null) : Platform {
    override val prefs: Prefs = object : Prefs {
        private val values = HashMap<String, String>()
        override fun string(key: String) = values[key]
        override fun putString(key: String, value: String?) {
            // A null value deletes the key, so string() then gives null, just as for a key never
            // set.
            if (value == null) values.remove(key) else values[key] = value
        }
    }
    override val secrets: SecretStore = object : SecretStore {
        private val values = HashMap<String, String>()
        override fun get(name: String) = values[name]
        override fun put(name: String, value: String) { values[name] = value }
        override fun remove(name: String) { values.remove(name) }
    }
    override val sessions: SessionStore = object : SessionStore {
        // load always gives null and save ignores its argument, so no session survives between
        // reads.
        override fun load(): BradaniaSession? = null
        override fun save(session: BradaniaSession?) {}
    }
    override val cacheRoot = File(root, "cache")
    override val projectsRoot = File(root, "Projects")
    override val historyRoot = File(root, "history")
    override val coeditRoot = File(root, "coedit")
    override val client = ClientInfo("android", "1.0", "1")
    override val isDevelopment = true
    override val name = "test"
    override val languages = listOf("en")
    /**
     * Starts null; the language chosen in the app is stored here and read back by tests.
     */
    override var appLanguage: AppLanguage? = null
    override fun copyText(text: String) {}
    override fun openPdf(file: File): PdfDocument = throw IOException("no PDF here")
    override fun openUrl(url: String) {}
    /**
     * Each call makes a new billing on its own scope on the IO dispatcher; any URL it opens goes
     * to the no-op openUrl above.
     */
    override fun billing(account: AccountModel, family: FamilyModel): Billing =
        PaddleBilling(account, ::openUrl, CoroutineScope(Dispatchers.IO), family)

    @Composable
    override fun rememberFolderPicker(onPicked: (File) -> Unit): (() -> Unit)? = null

    @Composable
    override fun rememberZipPicker(onPicked: (String, ByteArray) -> Unit): () -> Unit = {}
}
