package com.bradania.latex.core

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlin.properties.ReadOnlyProperty

/**
 * The UI strings for one [AppLanguage], read from a [Table] that may fall back to another table.
 */
class Texts private constructor(
    /** The language these strings are written in. */
    val language: AppLanguage,
    /** The locale for [language], for code that formats locale-sensitive values. */
    val locale: Locale,
    /** The strings for [language]. */
    private val table: Table
) {

    /** One language's strings and error guides, with an optional table to fall back to. */
    class Table(
        val strings: JsonObject,
        val errorGuide: Map<String, ErrorGuide.Text>,
        val fallback: Table?
    )

    // ---- Create sample ----

    val sampleName: String by text

    /** Page title of the settings screen. */
    val settings: String by text

    /** Button and dialog title for picking a project folder to open. */
    val openFolder: String by text

    /** Button for importing a project from a .zip. */
    val importZip: String by text

    /**
     * Like every property delegated to text, this one reads the string stored under its own name.
     * Renaming the property changes the key it looks up unless the tables are renamed to match.
     */
    val sampleShort: String by text

    /** Shown in the empty project list. */
    val noProjects: String by text

    val noProjectsHint: String by text

    /** Button that creates the starter project. */
    val createSample: String by text

    // ---- Projects ----

    /** Action that deletes a project. */
    val delete: String by text

    /** Title of the delete confirmation; names the project. */
    val confirmDelete: (String) -> String by arg("name")

    /** Title of the forget confirmation; names the project. */
    val confirmForget: (String) -> String by arg("name")

    /** Body of the delete confirmation. */
    val deleteBody: String by text

    /** Body of the forget confirmation. */
    val forgetBody: String by text

    /**
     * The key is the property name itself, so this reads "forget" rather than any prefixed form.
     */
    val forget: String by text

    val cancel: String by text

    /** Dialog title for notices. */
    val notice: String by text

    /** Says why an import failed; takes the failure detail. */
    val importFailed: (String) -> String by arg("detail")

    // ---- Workspace panes and toolbar ----

    val paneFiles: String by text
    val paneEditor: String by text
    val panePdf: String by text
    val back: String by text

    /** Toolbar button that shows the cursor's source line in the PDF. */
    val showLineInPdf: String by text

    /** Counts the errors; takes the count. */
    val errorsN: (Int) -> String by number("count")
    val compile: String by text

    /** Action making a file the project's main file; takes the file name. */
    val makeMain: (String) -> String by arg("file")
    val noFile: String by text
    val pdfPlaceholder: String by text
    /**
     * The page is passed in as an Int. Callers format no number themselves.
     */
    val pageN: (Int) -> String by number("page")

    // ---- Errors sheet ----

    val errorsTitle: String by text

    /** A diagnostic's line reference. */
    val lineN: (Int) -> String by number("line")
    val close: String by text

    // ---- Settings ----

    val privacySection: String by text
    val keepCopy: String by text
    val keepCopyFooter: String by text
    val devServer: String by text
    val token: String by text

    /** Footer for the development server field; takes the server's url. */
    val usingDev: (String) -> String by arg("url")
    val devEmpty: String by text
    val done: String by text

    /** The section heading for app-wide preferences. */
    val general: String by text
    val uiLanguage: String by text
    val languageSystem: String by text
    val appearance: String by text
    val appearanceSystem: String by text
    val appearanceLight: String by text
    val appearanceDark: String by text
    val fontSize: String by text
    val completionWhileTyping: String by text
    val lineNumbers: String by text
    val compiler: String by text

    /** The compiler chooser value that picks the compiler automatically. */
    val compilerAuto: String by text
    val settingsGuide: String by text
    val settingsFaq: String by text
    val settingsTroubleshooting: String by text
    val settingsAbout: String by text
    val settingsDevices: String by text
    val languageFooter: String by text
    val languageSameAsAndroid: String by text
    val darkPdfPages: String by text
    val darkPdfFooter: String by text
    val pageColor: String by text
    val pageColorPaper: String by text
    val pageColorSepia: String by text
    val pageColorGreen: String by text
    val pageColorGray: String by text

    /**
     * These properties declare no type, so each one takes whatever type its delegate gives it.
     * Switching a line between arg, args, count and number can therefore change the property's
     * type at every call site.
     */
    val compiledIn by arg("seconds")
    val partial by count("count")
    val seconds by count("count")
    val timeoutFree by arg("limit")
    val timeoutPro by arg("limit")
    val timeoutOther by arg("limit")
    val busy by count("count")
    val couldNotCompile by arg("detail")
    val noPass by arg("detail")
    val signedInAs by arg("email")
    val codeSentTo by arg("email")
    val somethingWrong by arg("detail")
    val statusTrial by arg("date")
    val paidThrough by arg("date")
    val aboutPerMonth by arg("price")
    val familyCodeExpires by arg("date")
    val searchMatches by count("count")
    val searchInvalid by arg("detail")
    val replacedN by count("count")
    val confirmReplaceAll by count("count")
    val figureCopiesTo by arg("path")
    val addToPreamble by arg("command")
    val updateAvailableBody by arg("version")
    /**
     * This line and the other args lines name two values, unlike the single-name lines around
     * them.
     */
    val refsAdded by args("keys", "file")
    val refsFindingRetracted by args("name", "key")
    val refsFindingConcern by args("name", "key")
    val refsFindingCorrected by args("name", "key")
    val refsFindingNotInBib by arg("key")
    val refsFindingMismatch by args("name", "key")
    val refsMismatchDoi by args("bib", "bradania")
    val refsMismatchYear by args("bib", "bradania")
    val refsEntryUpdated by arg("key")
    val refsAlertRetracted by args("name", "project")
    val refsAlertConcern by args("name", "project")
    val refsAlertCorrected by args("name", "project")
    val refsLinkedTo by arg("name")
    val refsPapers by number("count")
    val refsUpdated by arg("date")
    val refsEditedBody by arg("file")
    val refsAddLineTitle by arg("file")
    val bradaniaAdds by arg("manager")
    val aiInUse by arg("name")
    val aiErrorRejected by arg("detail")
    val aiAsking by arg("name")
    val aiSuggestion by arg("name")
    val aiFiling by args("service", "filing")
    val aiOnlineNumber by arg("number")
    val historyRestored by arg("time")
    val daysN by count("count")
    val mathModelNeeded by arg("size")
    val mathDownloadFailed by arg("detail")
    val computerCodePrompt by arg("name")
    val hostListening by arg("address")
    /**
     * The port is handed over through number, not arg, even though it sits among text-valued
     * lines.
     */
    val hostFirewallLinux by number("port")
    val hostLocal by arg("name")
    val hostQr by number("seconds")
    val hostDigits by number("seconds")
    val coeditWhere by args("file", "line")
    val coeditRemoveTitle by arg("name")
    val coeditGitOther by arg("email")
    val coeditOwnerIs by arg("email")
    val gitHubFailed by arg("detail")
    val gitRejected by arg("detail")
    val gitUnsafePath by arg("path")
    val gitSyncFailed by arg("detail")
    val gitSynced by args("received", "sent")

    /**
     * Everything in here is shared by every Texts instance. The tables map is concurrent, so
     * different threads can read and add languages at the same time.
     */
    companion object {
        /**
         * A property delegate that reads the string stored under its own property name — `sampleName`
         * resolves to `texts.get("sampleName")` — so the lookup is written once instead of repeated
         * in every property body.
         */
        private val text: ReadOnlyProperty<Texts, String> = ReadOnlyProperty { thisRef, property -> thisRef.get(property.name) }

        /** The loaded catalogs, one per language, shared across every [Texts]. */
        private val tables = ConcurrentHashMap<AppLanguage, Table>()

        /** Shared instances per language, created on first use. */
        val JA: Texts by lazy { of(AppLanguage.JA) }
        // Each shared instance is built on its first read, not when the class loads. Kotlin's
        // default lazy mode makes threads that race on that first read still get one instance.
        val EN: Texts by lazy { of(AppLanguage.EN) }
        val ZH: Texts by lazy { of(AppLanguage.ZH) }
    }
}
