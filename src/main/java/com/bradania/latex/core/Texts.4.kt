package com.bradania.latex.core

import kotlin.properties.ReadOnlyProperty

/**
 * User-facing strings. The active [language] supplies the strings it has
 * filled; every slot it leaves empty falls back to the default.
 */
class Texts(private val language: Language) {

    /** A one-argument message selected by active language; the language's miss selects the default. */
    private fun <A> text1(select: Language.() -> ((A) -> String)?):
        ReadOnlyProperty<Any, (A) -> String> =
        ReadOnlyProperty { _, _ -> language.select() ?: en.select()!! }

    /**
     * Function-valued messages use an explicit selector instead of a name key, so renaming one of
     * these properties does not change its lookup. The selector must reach a slot that en fills,
     * or reading the property throws NullPointerException.
     */
    val somethingWrong: (String) -> String by text1 { somethingWrong }

    /**
     * Each plain string below is looked up under its own property name in language, then in en.
     * Renaming a property therefore changes its key in both. A name that en lacks throws
     * NullPointerException on first read, not when Texts is built.
     */
    val signedOutNotice: String by text
    val signInToCompile: String by text

    val plans: String by text
    val currentPlan: String by text
    val planFree: String by text
    val planTrial: String by text
    val statusFree: String by text
    /**
     * The argument is passed straight to whichever function the selector returns.
     */
    val statusTrial: (String) -> String by text1 { statusTrial }
    val statusPro: String by text
    val statusPlus: String by text
    val paidThrough: (String) -> String by text1 { paidThrough }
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
    val aboutPerMonth: (String) -> String by text1 { aboutPerMonth }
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
     * Links take the same name-keyed fallback as labels, so a language may supply its own page or
     * inherit the one from en.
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
    val familyCodeExpires: (String) -> String by text1 { familyCodeExpires }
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

    /**
     * Nothing is cached: every read of a property repeats the lookup in language and, on a miss,
     * in en. Because the delegate is typed for Texts, only properties of this class can use it.
     */
    private companion object {
        /** One shared delegate: each plain string is looked up under its property's name, falling back to the default. */
        val text: ReadOnlyProperty<Texts, String> =
            ReadOnlyProperty { texts, property -> texts.language[property.name] ?: en[property.name]!! }
    }
}
