package com.bradania.latex.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap

import com.bradania.family.FamilyEdition
import com.bradania.family.FamilyProduct
import com.bradania.latex.core.AppLanguage
import com.bradania.latex.core.ClientInfo
import com.bradania.latex.core.FamilyFiles
import com.bradania.latex.core.FamilyFolder
import com.bradania.latex.core.GrayImage
import com.bradania.latex.core.BradaniaApps
import com.bradania.latex.core.SecretStore
import com.bradania.latex.core.SessionStore

import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.Locale

/** Preference key holding the chosen app language. */
const val APP_LANGUAGE = "appLanguage"

/**
 * Per-platform services. Members with a body are defaults, so a platform overrides only what
 * differs, and abstract ones must be supplied.
 */
interface Platform {
    /** Persistent preferences. */
    val prefs: Prefs

    /** Secret storage. */
    val secrets: SecretStore

    /** The cache root. */
    val cacheRoot: File

    /** Folder for maths models, inside the cache root. */
    val modelsRoot: File get() = File(cacheRoot, "math-models")

    /** OS name, version and architecture, space-separated; missing ones are skipped. */
    val systemDescription: String get() = listOf("os.name", "os.version", "os.arch")
        .mapNotNull { System.getProperty(it) }.joinToString(" ")

    /** Licences to list; none by default.
     *
     *  @return Licences
     */
    fun licences(): List<Licence> = emptyList()
    /**
     * Where projects are stored. There is no default, so every platform must supply it.
     */
    val projectsRoot: File
    /**
     * Where history is stored. This is also required, with no default.
     */
    val historyRoot: File

    /** Root folder for co-editing. */
    val coeditRoot: File

    /** Client information. */
    val client: ClientInfo
    /**
     * This is required on every platform, as there is no default.
     */
    val isDevelopment: Boolean

    /**
     * This is also the default deviceName, so a platform that overrides only this changes both.
     */
    val name: String

    /** Device name; the platform name by default. */
    val deviceName: String get() = name

    /** Bytes bundled with the app at [path]; null by default.
     *
     *  @param path Resource path
     *  @return Bytes, or null
     */
    fun bundled(path: String): ByteArray? = null

    /**
     * Language keys passed with appLanguage to AppLanguage.preferring to build uiLanguages.
     */
    val languages: List<String>

    /** Country codes of the default locale and of the formatting locale. */
    fun regions(): List<String?> =
        listOf(Locale.getDefault().country, Locale.getDefault(Locale.Category.FORMAT).country)

    fun copyText(text: String)

    @Throws(IOException::class)
    fun openPdf(file: File): PdfDocument

    /**
     * openPlayPage goes through this, so an override also changes how Play pages open.
     */
    fun openUrl(url: String)

    /** QR code image for [text]; null by default.
     *
     *  @param text Text
     *  @param pixels Pixels
     *  @return Qr image
     */
    fun qrImage(text: String, pixels: Int): ImageBitmap? = null

    /** Decodes a PNG into a grey image; null by default.
     *
     *  @param png Png
     *  @return Grey image
     */
    fun decodeGray(png: ByteArray): GrayImage? = null
    /**
     * Maths renderer. It is null by default, so callers must handle its absence.
     */
    val mathRenderer: MathRenderer? get() = null

    /** Spell checker; null by default. */
    val spellChecker: SpellChecker? get() = null

    /** Computer finder; null by default. */
    val computerFinder: ComputerFinder? get() = null

    /** Computer door; null by default. */
    val computerDoor: ComputerDoor? get() = null

    /** Base address of the server. */
    val apiBase: String get() = "https://service.example"

    /** Session storage. */
    val sessions: SessionStore

    /** The family folder; null by default. */
    val familyFolder: FamilyFolder? get() = null

    /** The family files share; null by default. */
    val familyFiles: FamilyFiles? get() = null

    /** Watches the family and calls [onChange] on changes; null where it can't
     *  be watched. Close the result to stop watching.
     *
     *  @param onChange Change callback
     *  @return Closeable
     */
    fun watchFamily(onChange: (Boolean) -> Unit): AutoCloseable? = null

    /** True on the sideload build. */
    val sideload: Boolean get() = false

    /** Folder with maths models; null by default. */
    val mathModelFolder: File? get() = null

    /** Maths runs on the device everywhere but on Intel Macs. */
    val mathOnDevice: Boolean get() = !intelMac

    /** Whether purchases go through Google Play. */
    val sellsThroughPlay: Boolean get() = false

    /** When the app was installed, if known. */
    val installedAt: Instant? get() = null

    /**
     * Both default to false. intelMac drives mathOnDevice, so setting it true turns on-device
     * maths off unless mathOnDevice is overridden too.
     */
    val storeBuild: Boolean get() = false
    val intelMac: Boolean get() = false

    /** Whether the app language is set in the system settings. */
    val languageInSystemSettings: Boolean get() = false

    /** Language chosen in the app, stored in the preferences; null when none is set. */
    var appLanguage: AppLanguage?
        get() = prefs.string(APP_LANGUAGE)?.let { AppLanguage.of(it) }
        set(value) = prefs.putString(APP_LANGUAGE, value?.id)

    /** UI language keys, in priority order, for resolving localized strings. */
    val uiLanguages: List<String> get() = AppLanguage.preferring(appLanguage, languages)

    /**
     * The annotation sits above the KDoc but still marks this as composable, so call it only
     * during composition.
     */
    @Composable
    /** Creates a folder picker.
     *
     *  @param onPicked Called with the picked folder
     *  @return Closure
     */
    fun rememberFolderPicker(onPicked: (File) -> Unit): (() -> Unit)?

    /** Other apps recorded in the family folder. Empty when there is no folder
     *  or it can't be read.
     *
     *  @return Bradania apps
     */
    fun bradaniaApps(): List<String> =
        familyFolder?.let { folder -> runCatching { folder.otherApps(FamilyEdition.LATEX.id) }.getOrNull() }
            ?: emptyList()

    /** Whether the family folder holds a file for [product].
     *
     *  @param product Product
     *  @return Has bradania app
     */
    fun hasBradaniaApp(product: FamilyProduct): Boolean =
        familyFolder?.appFile(product.id)?.isFile == true

    /** Opens an installed app by package name.
     *
     *  @param packageName Package name
     *  @return Whether the app was launched
     */
    fun launchApp(packageName: String): Boolean = false
    /**
     * Builds the link with BradaniaApps.playUrl and hands it to openUrl.
     */
    fun openPlayPage(packageName: String) = openUrl(BradaniaApps.playUrl(packageName))

    /** Billing for this platform.
     *
     *  @param account Account
     *  @param family Family
     *  @return Billing
     */
    fun billing(account: AccountModel, family: FamilyModel): Billing

    /** Creates a pairing scanner; null where there is none.
     *
     *  @return Start scanning
     */
    @Composable
    fun rememberPairingScanner(onScanned: (PairingScan) -> Unit): (() -> Unit)? = null

    /** External image pickers; none by default.
     *
     *  @param onPicked Called with a name and the raw bytes
     *  @return Image pickers
     */
    @Composable
    fun rememberImagePickers(onPicked: (String, ByteArray) -> Unit): List<ImageSource> = emptyList()

    /** Sources of maths pictures; none by default.
     *
     *  @param onPicked Called with the picture
     *  @return Picture sources
     */
    @Composable
    fun rememberMathPictures(onPicked: (ImageBitmap?) -> Unit): List<MathPictureSource> = emptyList()

    /** Creates a zip picker.
     *
     *  @param onPicked Called with a name and the raw bytes
     *  @return Closure
     */
    @Composable
    fun rememberZipPicker(onPicked: (String, ByteArray) -> Unit): () -> Unit
}
