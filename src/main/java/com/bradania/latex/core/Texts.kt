/*
 * Supplies the app's UI strings for one language as typed Kotlin properties, loaded from JSON
 * resources under the texts folder. Each property is delegated to a companion helper that uses the
 * property's own name as the JSON key, so reading it runs a lookup through form, which walks the
 * language's Table and then its fallback. Plain properties yield the string; argument properties
 * yield functions that substitute {placeholder} markers, and count properties also pick a plural
 * form first. Tables are parsed once per language on first use and cached in a shared concurrent
 * map, and every non-English table falls back to English. The companion's of, forLanguages and
 * lazy JA, EN and ZH wrap those cached tables in Texts instances.
 */
package com.bradania.latex.core

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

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
     * Like every property delegated to text, this one reads the JSON key equal to its own name, so
     * renaming the property changes which catalog entry it shows unless the JSON keys are renamed
     * too. A key found in no table shows the name itself.
     */
    val sampleShort: String by text

    /** Shown in the empty project list. */
    val noProjects: String by text

    /**
     * Nothing is cached on the instance: each read of a text-delegated property calls string(name)
     * again and walks the table chain, one or two map lookups per access.
     */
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
     * A plain property can also be backed by a plural object in the JSON; string() passes no
     * category, so form then takes that object's "other" entry.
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
     * pageN uses number, not count: the page is inserted with Int.toString into one fixed text, so
     * pageN(12) on "Page {page}" gives "Page 12" and no plural form is chosen.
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
     * The properties from here to gitSynced declare no type; it is inferred from the delegate: arg
     * gives (String) -> String, args gives (String, String) -> String, and number and count give
     * (Int) -> String.
     */
    val compiledIn by arg("seconds")
    /**
     * count selects a plural form before inserting the number, so partial(1) and partial(5) may
     * read different entries of the JSON object stored under partial, with {count} becoming "1" or
     * "5".
     */
    val partial by count("count")
    val seconds by count("count")
    /**
     * Several properties share the placeholder name limit, but each is looked up under its own
     * key, so their texts stay independent.
     */
    val timeoutFree by arg("limit")
    val timeoutPro by arg("limit")
    val timeoutOther by arg("limit")
    val busy by count("count")
    val couldNotCompile by arg("detail")
    val noPass by arg("detail")
    val signedInAs by arg("email")
    val codeSentTo by arg("email")
    val somethingWrong by arg("detail")
    /**
     * statusTrial takes its date as a String, so no date formatting happens here; any formatting,
     * for example with locale, is done before the call.
     */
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
     * args fills two markers: refsAdded("a, b", "refs.bib") turns {keys} into "a, b" and {file}
     * into "refs.bib". Every occurrence of a marker is replaced, and a value whose marker is
     * absent from the text is dropped.
     */
    val refsAdded by args("keys", "file")
    val refsFindingRetracted by args("name", "key")
    val refsFindingConcern by args("name", "key")
    val refsFindingCorrected by args("name", "key")
    val refsFindingNotInBib by arg("key")
    val refsFindingMismatch by args("name", "key")
    /**
     * The second marker is named bradania, so the catalog text must contain {bradania} for that
     * value to appear.
     */
    val refsMismatchDoi by args("bib", "bradania")
    val refsMismatchYear by args("bib", "bradania")
    val refsEntryUpdated by arg("key")
    val refsAlertRetracted by args("name", "project")
    val refsAlertConcern by args("name", "project")
    val refsAlertCorrected by args("name", "project")
    val refsLinkedTo by arg("name")
    /**
     * Unlike the count-delegated entries, refsPapers uses number, so its text is read as one
     * string and no plural form is picked for the count.
     */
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
     * The port arrives as an Int and is written with Int.toString, so it shows without grouping
     * separators, e.g. 8080, whatever the locale.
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
    /**
     * gitSynced("3", "1") fills {received} and then {sent}; both values are Strings, so any counts
     * are converted by the caller and get no plural handling.
     */
    val gitSynced by args("received", "sent")

    val pageColorCustom: String by text
    val pageColorFooter: String by text
    val pageColorReadable: String by text
    val guideOnSite: String by text
    val guideMore: String by text
    val guideFeatures: String by text
    val guideStart: String by text
    val guideStartBody: String by text
    val guideWrite: String by text
    val guideWriteBody: String by text
    val guideCompile: String by text
    val guideCompileBody: String by text
    val guideSync: String by text
    val guideSyncBody: String by text
    val guideMathBody: String by text
    val guideMathPicturesBody: String by text
    val guideCite: String by text
    val guideCiteBody: String by text
    val guideHistoryBody: String by text
    val guideGit: String by text
    val guideGitBody: String by text
    val guideAIBody: String by text

    /**
     * Questions and answers are separate keys, so a catalog lacking one of them shows that half
     * from English, or the bare key name if English lacks it too.
     */
    val faqServerQ: String by text
    val faqServerA: String by text
    val faqSubscriptionQ: String by text
    val faqSubscriptionA: String by text
    val faqCjkQ: String by text
    val faqCjkA: String by text
    val faqBradaniaQ: String by text
    val faqBradaniaA: String by text
    val faqDevicesQ: String by text
    val faqDevicesA: String by text
    val faqImportQ: String by text
    val faqImportA: String by text
    val faqAIQ: String by text
    val faqAIA: String by text
    val faqGitQ: String by text
    val faqGitA: String by text
    val faqCoeditQ: String by text
    val faqCoeditA: String by text
    val faqMathQ: String by text
    val faqMathA: String by text
    val faqComputerQ: String by text

    val troubleProblems: String by text
    val troubleTimeout: String by text
    val troubleTimeoutBody: String by text
    val troubleMissing: String by text
    val troubleMissingBody: String by text
    val troubleEngine: String by text
    val troubleEngineBody: String by text
    val troubleNetwork: String by text
    val troubleNetworkBody: String by text
    val troubleCode: String by text
    val troubleCodeBody: String by text
    val troubleModel: String by text
    val troubleModelBody: String by text
    val troubleGit: String by text
    val troubleGitBody: String by text
    val troubleCoedit: String by text
    val troubleCoeditBody: String by text
    val troubleView: String by text
    val troubleViewBody: String by text
    val troubleFixes: String by text
    val troubleCache: String by text
    val troubleClearCache: String by text
    val troubleDeleteServer: String by text
    val troubleRedownload: String by text
    val troubleFixesFooter: String by text
    val troubleDone: String by text
    val aboutApp: String by text
    val aboutVersion: String by text
    val aboutBuild: String by text
    val aboutContact: String by text
    val aboutContactEmail: String by text
    val aboutContactFooter: String by text
    val aboutLegal: String by text

    val devicesBody: String by text
    val devicesMac: String by text
    val devicesOpen: String by text

    /**
     * These plain texts come from the strings section; the per-key error explanations come instead
     * from errorText, which reads the separate errorGuide section.
     */
    val failure: String by text
    val timeLimit: String by text
    val dailyLimit: String by text
    val projectLimit: String by text
    val serverFull: String by text
    val noServer: String by text
    val invalidResponse: String by text
    val tooLarge: String by text
    val account: String by text
    val accountWhy: String by text
    val signIn: String by text
    val signOut: String by text
    val deleteAccount: String by text
    val deleteAccountTitle: String by text
    val deleteAccountBody: String by text
    val signInTitle: String by text
    val signInHint: String by text
    val email: String by text
    val sendCode: String by text
    val code: String by text
    val resendCode: String by text
    val changeEmail: String by text
    val invalidEmail: String by text
    val invalidCode: String by text
    val codeFormat: String by text
    val rateLimited: String by text
    val mailUnavailable: String by text
    val offline: String by text

    val signedOutNotice: String by text
    val signInToCompile: String by text

    val plans: String by text
    val currentPlan: String by text
    val planFree: String by text
    val planTrial: String by text
    val statusFree: String by text
    val statusPro: String by text
    val statusPlus: String by text
    val rowEachCompile: String by text
    val rowProjects: String by text
    val rowDaily: String by text
    val rowPriority: String by text

    val planBradania: String by text
    val planBradaniaNote: String by text
    val planGit: String by text
    val planFormulas: String by text
    val planFormulasPictures: String by text
    val planCoedit: String by text

    val oneProject: String by text
    val seconds10: String by text
    val seconds60: String by text
    val seconds240: String by text
    val times300: String by text
    val times3000: String by text
    val times6000: String by text

    val proTitle: String by text
    val proBody: String by text
    val owned: String by text
    val tryFree: String by text
    val tryFreeDetail: String by text
    val buyPro: String by text
    val plusTitle: String by text
    val plusBody: String by text
    val yearly: String by text
    val monthly: String by text
    val perYear: String by text
    val perMonth: String by text
    val manageSubscription: String by text

    val plusTermsPlay: String by text
    val plusTermsPaddle: String by text

    val paddlePriceNote: String by text
    val signInToBuy: String by text

    val signInToBuyNote: String by text
    val waitingBrowser: String by text
    val checkPurchase: String by text
    val pendingPayment: String by text
    val purchaseFailed: String by text
    val storeUnavailable: String by text
    val tryAgain: String by text
    val checkoutUnavailable: String by text
    val receiptElsewhere: String by text
    val restorePurchases: String by text

    val privacy: String by text
    /**
     * The address is kept in the catalog like any other text, so each language's JSON may carry
     * its own, and English supplies it when a language omits the key.
     */
    val privacyUrl: String by text
    val refundPolicy: String by text
    val refundUrl: String by text
    val familyPriceTitle: String by text
    val familyPriceDetail: String by text
    val familyCodeLine: String by text
    val familyCodeTitle: String by text
    val familyCodeBody: String by text
    val familyCodeField: String by text
    val familyCodeCheck: String by text
    val familyCodeAccepted: String by text
    val familyCodeInvalid: String by text
    val familyCodeExpired: String by text
    val familyCodeUsed: String by text
    val familyCodeSameEdition: String by text
    val familyRefused: String by text
    val familyPlayRefused: String by text
    val bradaniaApps: String by text
    val familyCodeIssueRow: String by text
    val familyCodeIssueFooter: String by text
    val familyCodeUnavailable: String by text
    val familyCodeLater: String by text

    val copy: String by text
    val copied: String by text

    val introSkip: String by text
    val introNext: String by text
    val introWelcomeTitle: String by text
    val introAbout: String by text
    val introFiles: String by text
    val introServer: String by text
    val introBringTitle: String by text
    val introBringZip: String by text
    val introBringFolder: String by text
    val introBringSample: String by text
    val introFreeTitle: String by text
    val introFree: String by text
    val introSignIn: String by text
    val introPaid: String by text
    val seePlans: String by text
    val trySample: String by text
    val introReplay: String by text

    val hintCompile: String by text
    val hintPdfTap: String by text
    val hintPdfClick: String by text
    val hintErrors: String by text
    val gotIt: String by text

    val bradaniaCardBody: String by text

    val paneOutline: String by text
    val paneSearch: String by text
    val outlineEmpty: String by text

    val kindFrame: String by text
    val kindFigure: String by text
    val kindTable: String by text
    val kindEquation: String by text

    val searchField: String by text
    val replaceField: String by text
    val searchRegex: String by text
    val searchCase: String by text
    val searchWholeWord: String by text
    val replace: String by text

    // Localized UI string accessors for search, tables, word counts, templates,
    // spell checking, updates and references.
    // Plain strings share the `text` delegate, which resolves the value from the property;
    // formatted strings are functions built on the same lookup.
    val replaceAll: String by text
    val searchNoMatches: String by text
    val searchTooMany: String by text
    val insertFigure: String by text
    val insertTable: String by text
    val editTable: String by text
    val wordCount: String by text
    val mathPreview: String by text
    val mathPreviewFailed: String by text
    val spellNoSuggestions: String by text
    val fromPhotos: String by text
    val fromFiles: String by text
    val caption: String by text
    val label: String by text
    val figureWidth: String by text
    val insert: String by text
    val figureFormats: String by text
    val figureFailed: String by text
    val tableAddRow: String by text
    val tableAddColumn: String by text
    val tableRemoveRow: String by text
    val tableRemoveColumn: String by text
    val alignLeft: String by text
    val alignCenter: String by text
    val alignRight: String by text
    val tableRules: String by text
    val rulesNone: String by text
    val rulesHeader: String by text
    val rulesAll: String by text
    val tableBooktabs: String by text
    val tableVerticalLines: String by text
    val tableFloat: String by text
    val tableCellsHint: String by text
    val wcText: String by text
    val wcHeaders: String by text
    val wcOther: String by text
    val wcTotal: String by text
    val wcHeadings: String by text
    val wcFloats: String by text
    val wcInlineMath: String by text
    val wcDisplayMath: String by text
    val wcProject: String by text
    val wcByFile: String by text
    val wcRules: String by text

    val newFromTemplate: String by text
    val projectName: String by text
    val create: String by text
    val templateGroupGeneral: String by text
    val templateGroupJournal: String by text
    val templateGroupCjk: String by text

    val spellCheck: String by text
    val spellCheckFooter: String by text
    val spellCheckEnglish: String by text

    val licences: String by text

    val updateRequiredTitle: String by text
    val updateRequiredBody: String by text
    val updateAvailableTitle: String by text
    val update: String by text
    val later: String by text
    val quit: String by text

    val refsCite: String by text
    val refsCiteTitle: String by text
    val refsCiteSearch: String by text
    val refsNoPapers: String by text
    val refsNoPapersHint: String by text
    val refsRetracted: String by text
    val refsPitchTitle: String by text
    val refsPitchCite: String by text
    val refsPitchSend: String by text
    val refsPitchCheck: String by text
    val refsPitchRequirement: String by text
    val refsCheckTitle: String by text
    val refsTexErrors: String by text
    val refsNotice: String by text
    val refsUpdateFromBradania: String by text
    val refsAlertsTitle: String by text
    val refsAlertMark: String by text
    val refsConnect: String by text
    val refsConnectHint: String by text
    val refsUnlink: String by text
    val refsSubcollections: String by text
    val refsBibName: String by text
    val refsConnectButton: String by text
    val refsNoCollections: String by text
    val refsUpdateBradania: String by text
    val refsBibHeader: String by text
    val refsEditedTitle: String by text
    val refsOverwrite: String by text
    val refsAdd: String by text
    val refsMarks: String by text

    val refsMarksFooter: String by text

    val refsMarksProject: String by text

    val refsMissing: String by text

    val bradaniaAppsHeader: String by text

    val bradaniaAppsFooter: String by text

    val bradaniaNotices: String by text

    val bradaniaNoticesFooter: String by text

    val bradaniaNoticeOff: String by text

    val open: String by text

    val bradaniaGooglePlay: String by text

    val bradaniaDownload: String by text

    val bradaniaInstalledPc: String by text

    val bradaniaReadName: String by text

    val bradaniaZoteroLine: String by text

    val bradaniaMendeleyLine: String by text

    val bradaniaReadLine: String by text

    val bradaniaReadAdds: String by text

    val bradaniaPriceTerms: String by text

    val bradaniaReadPriceTerms: String by text

    val bradaniaZoteroReason: String by text

    val bradaniaMendeleyReason: String by text

    val aiTitle: String by text

    val aiWhere: String by text

    val aiThisDevice: String by text

    val aiOwnKey: String by text

    val aiFooterOwnKey: String by text

    val aiFooterIncapable: String by text

    val aiConsentTitle: String by text

    val aiConsentLead: String by text

    val aiConsentWhat: String by text

    val aiConsentAccount: String by text

    val aiConsentNoRelay: String by text

    val aiConsentPerAsk: String by text

    val aiConsentResults: String by text

    val aiConsentPolicy: String by text

    val aiConsentAgree: String by text

    val aiProvider: String by text

    val aiChoose: String by text

    val aiUrl: String by text

    val aiUrlInvalid: String by text

    val aiGetKey: String by text

    val aiKeySaved: String by text

    val aiKey: String by text

    val aiKeyOptional: String by text

    val aiModel: String by text

    val aiFetchModels: String by text

    val aiTest: String by text

    val aiConnected: String by text

    val aiStop: String by text

    val aiUse: String by text

    val aiNeedsSetup: String by text

    val aiErrorUnauthorized: String by text

    val aiErrorRateLimited: String by text

    val aiErrorRefused: String by text

    val aiErrorUnavailable: String by text

    val aiErrorNetwork: String by text

    val aiErrorEmpty: String by text

    val aiUnreadable: String by text

    val aiChanged: String by text

    val aiUndoChanged: String by text

    val aiAsk: String by text

    val aiDeviceUnavailable: String by text

    val aiSettings: String by text

    val aiSent: String by text

    val aiUndo: String by text

    val aiApply: String by text

    val aiApplyCompile: String by text

    val planAiFix: String by text

    val aiReport: String by text

    val aiTermsRead: String by text

    val aiTermsAccept: String by text

    val historyTitle: String by text

    val fileHistory: String by text

    val historyEmpty: String by text

    val historyEmptyKept: String by text

    val historyEmptyOff: String by text

    val historyEmptyPro: String by text

    val historySaved: String by text

    val historyCompiled: String by text

    val historyOpened: String by text

    val historyOutside: String by text

    val historySame: String by text

    val historyDiff: String by text

    val historyUnreadable: String by text

    val restoreVersion: String by text

    val restoreTitle: String by text

    val restoreBody: String by text

    val historyKeep: String by text

    val historyDays: String by text

    val historyLimit: String by text

    val historyFooter: String by text

    val historyProFooter: String by text

    val historyUsage: String by text

    val historyDeleteAll: String by text

    val historyDeleteTitle: String by text

    val historyDeleteBody: String by text

    val mathRead: String by text

    val mathDraw: String by text

    val mathCamera: String by text

    val mathClipboard: String by text

    val mathPadHint: String by text

    val mathPen: String by text

    val mathEraser: String by text

    val mathClear: String by text

    val mathCropHint: String by text

    val mathReadButton: String by text

    val mathFailed: String by text

    val mathInline: String by text
    val mathDisplay: String by text
    val mathAnother: String by text
    val mathEngineComputer: String by text

    val mathDownload: String by text
    val mathDownloading: String by text
    val mathStopDownload: String by text

    val mathHandwritingWhere: String by text

    val mathIntelMac: String by text
    val mathIntelMacOwnKey: String by text
    val mathSettings: String by text
    val mathModel: String by text

    val mathDownloaded: String by text
    val mathRemoveModel: String by text
    val mathDeviceFooter: String by text

    val aiOwnComputer: String by text
    val aiFooterOwnComputer: String by text

    val computerPair: String by text
    val computerPaired: String by text
    val computerUnpair: String by text
    val computerHowTo: String by text

    val computerScan: String by text
    val computerPickPc: String by text
    val computerSearching: String by text

    val computerPairButton: String by text
    val computerWindowClosed: String by text
    val computerCodeWrong: String by text
    val computerNotOurs: String by text
    val computerScanUnavailable: String by text
    val computerUnreachable: String by text
    val computerRefused: String by text
    val computerNoEngine: String by text
    val computerFailed: String by text

    val hostTitle: String by text
    val hostSwitch: String by text
    val hostFooter: String by text

    val hostNoNetwork: String by text
    val hostFailed: String by text
    val hostStopped: String by text
    val hostFirewallWindows: String by text

    val hostMathReady: String by text
    val hostMathMissing: String by text

    val hostLocalMissing: String by text
    val hostStart: String by text

    val hostQrAlt: String by text
    val hostQrFallback: String by text
    val hostShowDigits: String by text

    val hostDevices: String by text
    val hostForget: String by text

    /**
     * Looks in this language's errorGuide, then in its fallback's; one fallback level covers every
     * table built by table(), because English has no fallback. Returns null when neither has the
     * key, unlike string(), which returns the key.
     */
    fun errorText(key: String): ErrorGuide.Text? = (table.errorGuide[key] ?: table.fallback?.errorGuide?.get(key))
    val coedit: String by text
    val coeditAccountWhy: String by text
    val coeditAbout: String by text
    val coeditStart: String by text
    val coeditOwnerElsewhere: String by text
    val coeditStop: String by text
    val coeditLeave: String by text
    val coeditPrivacy: String by text
    val coeditStopTitle: String by text
    val coeditLeaveTitle: String by text
    val coeditStopBody: String by text
    val coeditLeaveBody: String by text
    val coeditCopyLink: String by text
    val coeditRevoke: String by text
    val coeditNewInvite: String by text
    val coeditInvites: String by text
    val coeditInvitesFooter: String by text
    val coeditRequests: String by text
    val coeditVerified: String by text
    val coeditUnverified: String by text
    val coeditAnotherDevice: String by text
    val coeditApprove: String by text
    val coeditDecline: String by text
    val coeditMembers: String by text
    val coeditYou: String by text
    val coeditOwner: String by text

    val coeditOnline: String by text
    val coeditRemove: String by text

    val coeditRemoveBody: String by text

    val coeditGitKeeper: String by text
    val coeditGitKeeperFooter: String by text
    val coeditNeedsPlus: String by text
    val coeditInviteGone: String by text
    val coeditNotInvite: String by text
    val coeditSynced: String by text
    val coeditSending: String by text
    val coeditConnecting: String by text
    val coeditOffline: String by text

    /** One simple (non-plural) string. */
    fun string(key: String): String = form(key, null)

    /** The plural form of [key] for [count] in this language. */
    fun plural(key: String, count: Int): String = form(key, Plurals.category(language, count.toLong()).key)

    /** Whether [key] is present in this language's own table (not its fallback). */
    internal fun hasOwn(key: String): Boolean = key in table.strings

    /**
     * Resolves key through the table chain, own table first, stopping at the first table whose
     * entry is a string or an object. category names a plural form; null means the caller wants
     * the plain value, and for plural objects "other" is then used.
     */
    private fun form(key: String, category: String?): String {
        // For every table built by table() the chain has at most two steps, the language itself
        // and English.
        var t: Table? = table
        while (t != null) {
            // A missing key yields null here, which lands in the else branch and moves on to the
            // fallback.
            val node = t.strings[key]
            // A string entry or a plural object ends the search even when its content can't be
            // used: a JSON null, or a chosen form that isn't a string, triggers break, which
            // leaves the loop and returns the key without trying the fallback.
            when (node) {
                is JsonPrimitive -> return node.contentOrNull ?: break
                is JsonObject -> {
                    // Worked example: with {"one": "1 file", "other": "{count} files"}, a category
                    // of one gives "1 file", a category the object lacks, such as few, takes
                    // "other", and a null category also takes "other".
                    val chosen = node[category ?: "other"] ?: node["other"]
                    return (chosen as? JsonPrimitive)?.contentOrNull ?: break
                }
                else -> Unit
            }
            // Only reached when this table has no entry for key or holds an array or other
            // non-string, non-object element under it.
            t = t.fallback
        }
        // The key is the last resort, so a missing text appears on screen as the property name
        // instead of throwing.
        return key
    }

    val coeditWaiting: String by text
    val coeditRemoved: String by text
    val coeditEnded: String by text
    val coeditGone: String by text
    val coeditTooManyProjects: String by text
    val coeditJoinHint: String by text
    val coeditRequestJoin: String by text
    val coeditJoinFooter: String by text
    val coeditJoin: String by text
    val coeditCheck: String by text

    // Git
    val gitImport: String by text
    val gitSync: String by text
    val gitAccounts: String by text
    val gitAddAccount: String by text
    val gitAccountsFooter: String by text
    val gitHost: String by text
    val gitServer: String by text
    val gitUsername: String by text
    val gitMakeToken: String by text
    val gitHubSignIn: String by text
    val gitHubEnterCode: String by text
    val gitHubWaiting: String by text
    val gitHubCopyCode: String by text
    val gitHubOpenPage: String by text
    val gitHubDenied: String by text
    val gitHubExpired: String by text
    val gitOrToken: String by text
    val gitAuthorName: String by text
    val gitAuthorEmail: String by text
    val gitAuthorFooter: String by text
    val save: String by text
    val gitAccount: String by text
    val gitProjectName: String by text
    val gitHttpsOnly: String by text
    val gitImportButton: String by text
    val gitConnect: String by text
    val gitChanges: String by text
    val gitNoChanges: String by text
    val gitMessage: String by text
    val gitAddGitignore: String by text
    val gitGitignoreFooter: String by text
    val gitConflictsHint: String by text
    val gitThisDevice: String by text
    val gitOtherSide: String by text
    val gitConflicts: String by text
    val gitResolve: String by text
    val gitBoth: String by text
    val gitDeleted: String by text
    val gitOverleafPlan: String by text
    val gitOverleafToken: String by text
    val gitHubToken: String by text
    val gitLabToken: String by text
    val gitOtherHost: String by text
    val gitAuthFailed: String by text
    val gitNotFound: String by text
    val gitOffline: String by text
    val gitBusy: String by text
    val gitUpToDate: String by text
    val gitCancelled: String by text

    // Read by the ui.
    val coeditForget: String by text
    val coeditInviteLink: String by text
    val mathHandwriting: String by text
    val dualEngineDiscrepancy: String by text
    val dialogInsertFigure: String by text
    val deleteDialogTitle: String by text
    val deleteDialogBody: String by text
    val deleteDialogNote: String by text
    val deleteConfirm: String by text
    val couldNotDelete: String by text

    companion object {
        /**
         * The path read for a language is FOLDER + "/" + language.id + ".json", resolved as a
         * class-path resource.
         */
        const val FOLDER = "texts"

        // Plain strings are looked up under the property's own name.
        private val text: ReadOnlyProperty<Texts, String> = ReadOnlyProperty { t, p -> t.string(p.name) }

        /**
         * The delegate yields a new lambda on each property read; the catalog lookup runs only
         * when that lambda is called. Every {name} is replaced, e.g. confirmDelete("Thesis") on
         * "Delete {name}?" gives "Delete Thesis?"; if the text lacks the marker, the value is
         * dropped.
         */
        private fun arg(name: String): ReadOnlyProperty<Texts, (String) -> String> =
            ReadOnlyProperty { t, p -> { v: String -> t.string(p.name).replace("{$name}", v) } }

        /**
         * One lookup of the property's key, then two replacements applied in order, first marker
         * and then second.
         */
        private fun args(first: String, second: String): ReadOnlyProperty<Texts, (String, String) -> String> =
            ReadOnlyProperty { t, p ->
                { a: String, b: String -> t.string(p.name).replace("{$first}", a).replace("{$second}", b) }
            }

        private fun number(name: String): ReadOnlyProperty<Texts, (Int) -> String> =
            ReadOnlyProperty { t, p -> { i: Int -> t.string(p.name).replace("{$name}", i.toString()) } }

        /**
         * Passes the number to plural(), which asks Plurals for the category for this instance's
         * language, then inserts the digits: searchMatches(1) may read a different form than
         * searchMatches(2), with {count} becoming "1" or "2".
         */
        private fun count(name: String): ReadOnlyProperty<Texts, (Int) -> String> =
            ReadOnlyProperty { t, p -> { i: Int -> t.plural(p.name, i).replace("{$name}", i.toString()) } }

        /** Shared instances per language, created on first use. */
        // Each shared instance is built on its first read, not when the class loads. Kotlin's
        // default lazy mode makes threads that race on that first read still get one instance.
        val JA: Texts by lazy { of(AppLanguage.JA) }
        val EN: Texts by lazy { of(AppLanguage.EN) }
        val ZH: Texts by lazy { of(AppLanguage.ZH_HANS) }

        /**
         * Each call makes a new Texts, but the Table comes from the shared cache, so only the
         * first call per language reads and parses JSON. Without a locale argument,
         * formattingLocale is given an empty list.
         */
        fun of(language: AppLanguage, locale: Locale = AppLanguage.formattingLocale(language, emptyList())): Texts {
            return Texts(language, locale, table(language))
        }

        /**
         * The same list goes both to resolve, which picks the language, and to formattingLocale,
         * so the locale is derived from the caller's preference list rather than from the empty
         * list that of uses by default.
         */
        fun forLanguages(languages: List<String>): Texts {
            val language = AppLanguage.resolve(languages)
            return of(language, AppLanguage.formattingLocale(language, languages))
        }
        /** The loaded catalogs, one per language, shared across every [Texts]. */
        private val tables = ConcurrentHashMap<AppLanguage, Table>()

        /**
         * Kotlin's getOrPut on a ConcurrentMap holds no lock while the block runs: two threads may
         * each parse a catalog, and putIfAbsent keeps whichever is stored first. That also lets
         * the block call table(EN) recursively on the same map, which the map's own
         * computeIfAbsent forbids.
         */
        private fun table(language: AppLanguage): Table = tables.getOrPut(language) {
            // Every language but English falls back to the English table.
            val fallback = if (language == AppLanguage.EN) null else table(AppLanguage.EN)
            // A missing resource leaves root null, so the table gets empty strings and no error
            // guide; lookups then fall through to English, and for English itself they return the
            // keys.
            val root = read("$FOLDER/${language.id}.json")?.let(::jsonObjectOf)
            // A root without a strings entry, or with a non-object there, is treated the same as
            // an empty catalog.
            val strings = root?.get("strings") as? JsonObject ?: JsonObject(emptyMap())
            // Each errorGuide entry must be an object; jsonObject throws when one is not, so a
            // single malformed entry makes building the whole language's table fail.
            val guide = (root?.get("errorGuide") as? JsonObject).orEmpty().mapValues { (_, value) ->
                val item = value.jsonObject
                // Each entry needs both what and fix as JSON primitives; getValue throws
                // NoSuchElementException when either is missing. Because the exception escapes
                // getOrPut before anything is stored, the next call for that language parses
                // again.
                ErrorGuide.Text(item.getValue("what").jsonPrimitive.content, item.getValue("fix").jsonPrimitive.content)
            }
            // The Table is shared by every Texts for this language; its fields are vals and
            // JsonObject is a read-only map, so instances cannot change each other's strings.
            Table(strings, guide, fallback)
        }

        /**
         * Resolves path against the class loader that loaded Texts, or the system loader when that
         * one is null; a missing resource gives null instead of an exception. The bytes are
         * decoded as UTF-8, and use closes the stream even if reading fails.
         */
        private fun read(path: String): String? =
            (Texts::class.java.classLoader ?: ClassLoader.getSystemClassLoader())
                .getResourceAsStream(path)?.use { it.readBytes().decodeToString() }

    }
}
