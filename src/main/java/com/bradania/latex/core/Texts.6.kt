package com.bradania.latex.core

import kotlin.properties.ReadOnlyProperty

/**
 * Each plain text is read under its own property name, so renaming a property changes the key
 * passed to string. Nothing is cached here: every read calls string again.
 */
class Texts {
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

    /**
     * Formatted texts are functions rather than strings: callers pass the value to insert. The
     * type argument fixes what the function accepts.
     */
    val bradaniaAdds: (String) -> String by format1<String>()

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

    val aiInUse: (String) -> String by format1<String>()

    val aiStop: String by text

    val aiUse: String by text

    val aiNeedsSetup: String by text

    val aiErrorUnauthorized: String by text

    val aiErrorRateLimited: String by text

    val aiErrorRefused: String by text

    val aiErrorRejected: (String) -> String by format1<String>()

    val aiErrorUnavailable: String by text

    val aiErrorNetwork: String by text

    val aiErrorEmpty: String by text

    val aiUnreadable: String by text

    val aiChanged: String by text

    val aiUndoChanged: String by text

    val aiAsk: String by text

    val aiDeviceUnavailable: String by text

    val aiSettings: String by text

    val aiAsking: (String) -> String by format1<String>()

    val aiSent: String by text

    val aiSuggestion: (String) -> String by format1<String>()

    val aiUndo: String by text

    val aiApply: String by text

    val aiApplyCompile: String by text

    val planAiFix: String by text

    /**
     * The only two-argument formatter here. Callers must pass both strings in the order of its
     * parameters.
     */
    val aiFiling: (String, String) -> String by format2<String, String>()

    val aiOnlineNumber: (String) -> String by format1<String>()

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

    val historyRestored: (String) -> String by format1<String>()

    val historySame: String by text

    val historyDiff: String by text

    val historyUnreadable: String by text

    val restoreVersion: String by text

    val restoreTitle: String by text

    val restoreBody: String by text

    val historyKeep: String by text

    val historyDays: String by text

    /**
     * Takes the count as an Int, unlike the other formatters here, which all take strings.
     */
    val daysN: (Int) -> String by format1<Int>()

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

    /**
     * Private, so the shared delegate backs only members of this class. One instance serves every
     * property because the key comes from the property being read, not from the delegate.
     */
    private companion object {
        // Shared delegate: resolves a plain text by the name of the property it backs.
        private val text: ReadOnlyProperty<Texts, String> =
            ReadOnlyProperty { thisRef, property -> thisRef.string(property.name) }
    }
}
