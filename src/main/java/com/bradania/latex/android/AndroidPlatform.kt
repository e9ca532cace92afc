/*
 * Implements the app's Platform contract on Android by mapping each member onto a service reached
 * through the given Context: package manager, assets, shared preferences, locale and telephony
 * services, clipboard, activity intents and Compose result launchers. State is split between two
 * private preference files (one for the account session, one for general settings), app-private
 * folders with history, model and coediting data under no-backup storage, and a separate secret
 * store. The install source and sideload flag decide sellsThroughPlay, which billing() uses to
 * pick Play billing or web billing. Activity launches go through start or runCatching, so a
 * missing handler becomes false or is ignored. Some values are computed once, lazily or at
 * construction, while languages, appLanguage, apiBase and mathModelFolder are read again on each
 * access.
 */
package com.bradania.latex.android

import android.app.LocaleManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.LocaleList
import android.provider.OpenableColumns
import android.telephony.TelephonyManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.core.content.edit
import androidx.core.net.toUri
import com.bradania.latex.BuildConfig
import com.bradania.family.FamilyProduct
import com.bradania.latex.core.AndroidPurchase
import com.bradania.latex.core.AppLanguage
import com.bradania.latex.core.ClientInfo
import com.bradania.latex.core.BradaniaApps
import com.bradania.latex.core.BradaniaSession
import com.bradania.latex.core.BradaniaSigns
import com.bradania.latex.core.SecretStore
import com.bradania.latex.core.SessionStore
import com.bradania.latex.ui.AccountModel
import com.bradania.latex.ui.Billing
import com.bradania.latex.ui.FamilyModel
import com.bradania.latex.ui.ImageSource
import com.bradania.latex.ui.Licence
import com.bradania.latex.ui.MathPictureSource
import com.bradania.latex.ui.PaddleBilling
import com.bradania.latex.ui.PairingScan
import com.bradania.latex.ui.PdfDocument
import com.bradania.latex.ui.Platform
import com.bradania.latex.ui.Prefs
import com.bradania.latex.ui.SpellChecker
import com.bradania.latex.ui.coeditLicences
import com.bradania.latex.ui.gitLicences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.io.File
import java.io.IOException
import java.time.Instant

class AndroidPlatform(private val context: Context) : Platform {
    override val name = "android"

    /**
     * A missing versionName is reported as "?", and the long version code is sent as a decimal
     * string, so version code 42 becomes "42".
     */
    override val client: ClientInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        .let { ClientInfo("android", it.versionName ?: "?", it.longVersionCode.toString()) }

    /**
     * Reads the whole asset into memory; a missing or unreadable asset yields null instead of
     * throwing.
     */
    override fun bundled(path: String): ByteArray? = try {
        context.assets.open(path).use { it.readBytes() }
    } catch (_: IOException) {
        null
    }

    /** The account session, kept in its own shared preferences. */
    override val sessions: SessionStore = object : SessionStore {
        // A separate file lets save(null) clear the session without touching the general
        // preferences in "bradania-latex".
        private val sp = context.getSharedPreferences("bradania-latex-account", Context.MODE_PRIVATE)

        override fun load(): BradaniaSession? {
            // A session needs both token and userId; if either is missing the user counts as
            // signed out.
            val token = sp.getString("token", null) ?: return null
            val userId = sp.getString("userId", null) ?: return null
            return BradaniaSession(token, userId, sp.getString("email", null).orEmpty())
        }

        // Null wipes every key in this file; commit() writes synchronously, so a load() right
        // after sees the new state.
        override fun save(session: BradaniaSession?) {
            sp.edit().run {
                if (session == null) {
                    clear()
                } else {
                    putString("token", session.token)
                        .putString("userId", session.userId)
                        .putString("email", session.email)
                }
            }.commit()
        }
    }
    override val secrets: SecretStore = KeystoreSecrets(context)

    override fun bradaniaApps(): List<String> =
        BradaniaSigns.androidApps(::installed)

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent or not visible to
     * this app, which is mapped to false.
     */
    private fun installed(packageName: String): Boolean =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    override fun launchApp(packageName: String): Boolean {
        // Null when the package has no launchable activity; NEW_TASK is needed because the context
        // need not be an Activity.
        val intent = context.packageManager.getLaunchIntentForPackage(packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ?: return false
        return start(intent)
    }

    override fun openPlayPage(packageName: String) {
        // Restricting the intent to the Play Store package makes start fail when that app is
        // absent, which triggers the web fallback.
        val intent = Intent(
            Intent.ACTION_VIEW,
            "market://details?id=$packageName".toUri(),
        ).setPackage("com.android.vending").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (!start(intent)) openUrl(BradaniaApps.playUrl(packageName))
    }

    /**
     * Turns a missing handler or a refused launch into false, so callers can fall back instead of
     * crashing.
     */
    private fun start(intent: Intent): Boolean =
        try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }

    override val sideload = BuildConfig.SIDELOAD

    /**
     * False on the sideload build.
     */
    override val storeBuild get() = !sideload

    /** Play billing is used when Play installed the app, or for a debuggable store build. */
    override val sellsThroughPlay: Boolean by lazy {
        // Because && binds tighter than ||, this is installedByPlay || (isDevelopment &&
        // !sideload). Being lazy also matters: isDevelopment is initialised further down and would
        // still read false during construction.
        AndroidPurchase.sellsThroughPlay(
            sideload,
            AndroidPurchase.installedByPlay(installer(context)) ||
                isDevelopment && !sideload,
        )
    }

    override val familyFiles = ProviderFamilyFiles(context)

    // True for debuggable builds.
    override val isDevelopment = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    // A debuggable build takes the account service's address from BRADANIA_LATEX_DEV_API when it is set.
    override val apiBase: String
        get() = System.getenv("BRADANIA_LATEX_DEV_API")?.takeIf { isDevelopment && it.isNotBlank() } ?: super.apiBase

    override val projectsRoot = File(context.filesDir, "Projects")
    /**
     * The system may clear this folder when storage runs low.
     */
    override val cacheRoot = context.cacheDir

    // Kept out of backups: file history, math models and coediting data.
    override val historyRoot = File(context.noBackupFilesDir, "history")
    override val modelsRoot = File(context.noBackupFilesDir, "math-models")
    override val coeditRoot = File(context.noBackupFilesDir, "coedit")

    override val prefs: Prefs = object : Prefs {
        // Distinct from the account file above.
        private val sp = context.getSharedPreferences("bradania-latex", Context.MODE_PRIVATE)
        override fun string(key: String) = sp.getString(key, null)
        // Null removes the key, so string() returns null again; edit from core-ktx applies
        // asynchronously, unlike the session's commit().
        override fun putString(key: String, value: String?) = sp.edit { if (value == null) remove(key) else putString(key, value) }
    }

    override val installedAt: Instant? by lazy {
        // firstInstallTime is in epoch milliseconds; any failure leaves the value null.
        runCatching {
            Instant.ofEpochMilli(context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime)
        }.getOrNull()
    }

    override val mathRenderer = KatexRenderer

    override val deviceName = Build.MODEL
    override val systemDescription = "Android ${Build.VERSION.RELEASE} (${Build.MANUFACTURER} ${Build.MODEL})"

    /**
     * Recomputed on each read, so a change in system locales is seen without restarting.
     */
    override val languages: List<String> get() = LocaleList.getDefault().tags()

    /** From Android 13 the app language is chosen in the system's per-app language settings. */
    override val languageInSystemSettings: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    private val localeManager: LocaleManager?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            /**
             * Null before Android 13, when LocaleManager does not exist.
             */
            context.getSystemService(LocaleManager::class.java)
        else null

    // Android 13 and later keep the language in the system; older versions keep it in the app's preferences.
    override var appLanguage: AppLanguage?
        get() =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Takes the first per-app locale tag that AppLanguage.match accepts; with no
                // per-app language set the result is null.
                localeManager?.applicationLocales?.tags()
                    ?.firstNotNullOfOrNull { AppLanguage.match(it) }
            } else prefs.string("appLanguage")?.let { AppLanguage.of(it) }
        set(value) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                // Null sets the empty list, returning the app to the system language; on older
                // versions null removes the stored key.
                localeManager?.applicationLocales =
                    value?.id?.let(LocaleList::forLanguageTags) ?: LocaleList.getEmptyLocaleList()
            else prefs.putString("appLanguage", value?.id)
        }

    /** A math model unpacked under the app's external files, used in development only. */
    override val mathModelFolder: File?
        get() = when {
            // getExternalFilesDir can return null when shared storage is unavailable; a folder
            // without manifest.json is ignored.
            isDevelopment -> context.getExternalFilesDir("math-model")
                ?.takeIf { it.resolve("manifest.json").isFile }
            else -> null
        }

    override val spellChecker: SpellChecker = AndroidSpellChecker(context)

    /**
     * Created only on first use.
     */
    override val computerFinder by lazy { NsdComputerFinder(context) }

    /**
     * Keeps the list's priority order, for example a list of English (US) then German gives en-US,
     * de-DE.
     */
    private fun LocaleList.tags() = (0 until size()).map { this[it].toLanguageTag() }

    /** Locale countries, then the default regions, then the SIM and network countries. */
    override fun regions(): List<String?> {
        val locales = context.resources.configuration.locales
        // Each telephony read is wrapped separately, so a missing service or a failing call adds
        // null entries rather than throwing.
        val tm = runCatching { context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager }.getOrNull()
        val sim = runCatching { tm?.simCountryIso }.getOrNull()
        val network = runCatching { tm?.networkCountryIso }.getOrNull()
        // Order is locale countries first, then the Platform defaults, then SIM, then network.
        return (0 until locales.size()).map { locales[it].country } +
            super.regions() + sim + network
    }

    override fun billing(account: AccountModel, family: FamilyModel): Billing {
        // Play billing is built in both cases; on the web path it is passed to WebBilling as well.
        val play = PlayBilling(context, account, family)
        return if (sellsThroughPlay) play else
            WebBilling(
                PaddleBilling(
                    account,
                    ::openUrl,
                    CoroutineScope(SupervisorJob() + Dispatchers.IO),
                    family,
                ),
                play,
            )
    }

    override fun openPdf(file: File): PdfDocument = AndroidPdf(file)

    override fun openUrl(url: String) {
        // Any failure, such as no app handling the URL, is ignored.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    @Composable
    override fun rememberZipPicker(onPicked: (displayName: String, bytes: ByteArray) -> Unit): () -> Unit {
        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri ?: return@rememberLauncherForActivityResult
            val resolver = context.contentResolver
            val name = runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            }.getOrNull()
                ?: "Project.zip"
            // The whole file is read into memory; if it cannot be opened or read, onPicked is
            // skipped.
            val bytes = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                ?: return@rememberLauncherForActivityResult
            onPicked(name, bytes)
        }
        // Keyed on launcher so the same lambda survives recomposition; the generic binary type
        // lets zips reported that way be chosen.
        return remember(launcher) {
            { launcher.launch(arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream")) }
        }
    }

    // Folder picking is not offered on Android.
    @Composable
    override fun rememberFolderPicker(onPicked: (File) -> Unit): (() -> Unit)? = null

    @Composable
    override fun rememberImagePickers(onPicked: (String, ByteArray) -> Unit): List<ImageSource> =
        rememberAndroidImagePickers(context, onPicked)

    @Composable
    override fun rememberMathPictures(onPicked: (ImageBitmap?) -> Unit): List<MathPictureSource> =
        rememberAndroidMathPictures(context, onPicked)

    @Composable
    override fun rememberPairingScanner(onScanned: (PairingScan) -> Unit): (() -> Unit)? =
        rememberPairingScanner(context, onScanned)

    /**
     * The caller closes the returned handle to stop receiving changes.
     */
    override fun watchFamily(onChange: (Boolean) -> Unit): AutoCloseable = familyFiles.watch(onChange)

    override fun hasBradaniaApp(product: FamilyProduct): Boolean =
        product.androidPackage?.let(::installed) == true

    override fun copyText(text: String) {
        // Clipboard failures are ignored.
        runCatching { context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Bradania", text)) }
    }

    override fun licences(): List<Licence> =
        androidLicences(context) + gitLicences() + coeditLicences()
}
