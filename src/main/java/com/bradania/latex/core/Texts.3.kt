package com.bradania.latex.core

import kotlin.properties.ReadOnlyProperty

/**
 * Holds every user-facing string as a delegated property. Plain texts all come from one
 * companion-level delegate; texts that need a value filled in come from their own delegates.
 */
class Texts {
companion object{
    /**
     * Shared by every String property below, so its getValue can tell them apart only through the
     * KProperty argument it receives. It must be assigned before the first Texts is constructed:
     * each `by text` reads this field during construction, and reading an unassigned lateinit
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var text: ReadOnlyProperty<Texts, String>
}

    /**
     * One delegate per parameterized text. Each is read once, when the matching property below is
     * initialized during construction, not again on later access.
     */
    private lateinit var compiledInDelegate: ReadOnlyProperty<Texts, (String) -> String>
    private lateinit var partialDelegate: ReadOnlyProperty<Texts, (Int) -> String>
    private lateinit var secondsDelegate: ReadOnlyProperty<Texts, (Int) -> String>
    private lateinit var timeoutFreeDelegate: ReadOnlyProperty<Texts, (String) -> String>
    private lateinit var timeoutProDelegate: ReadOnlyProperty<Texts, (String) -> String>
    private lateinit var timeoutOtherDelegate: ReadOnlyProperty<Texts, (String) -> String>
    private lateinit var busyDelegate: ReadOnlyProperty<Texts, (Int) -> String>
    private lateinit var couldNotCompileDelegate: ReadOnlyProperty<Texts, (String) -> String>
    private lateinit var noPassDelegate: ReadOnlyProperty<Texts, (String) -> String>
    private lateinit var signedInAsDelegate: ReadOnlyProperty<Texts, (String) -> String>
    private lateinit var codeSentToDelegate: ReadOnlyProperty<Texts, (String) -> String>
    /**
     * The `by text` expression is evaluated when the instance is created, and that delegate is
     * stored. Later reassigning the companion field does not affect existing instances.
     */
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
     * Function-valued texts. Callers pass the value to insert (a String or an Int, per the type)
     * and get the finished text back, rather than formatting a template themselves.
     */
    val compiledIn: (String) -> String by compiledInDelegate
    val partial: (Int) -> String by partialDelegate
    val failure: String by text
    val seconds: (Int) -> String by secondsDelegate
    val timeLimit: String by text
    val timeoutFree: (String) -> String by timeoutFreeDelegate
    val timeoutPro: (String) -> String by timeoutProDelegate
    val timeoutOther: (String) -> String by timeoutOtherDelegate
    val dailyLimit: String by text
    val projectLimit: String by text
    val busy: (Int) -> String by busyDelegate
    val serverFull: String by text
    val couldNotCompile: (String) -> String by couldNotCompileDelegate
    val noServer: String by text
    val invalidResponse: String by text
    val noPass: (String) -> String by noPassDelegate
    val tooLarge: String by text
    val account: String by text
    val accountWhy: String by text
    val signIn: String by text
    val signedInAs: (String) -> String by signedInAsDelegate
    val signOut: String by text
    val deleteAccount: String by text
    val deleteAccountTitle: String by text
    val deleteAccountBody: String by text
    val signInTitle: String by text
    val signInHint: String by text
    val email: String by text
    val sendCode: String by text
    val codeSentTo: (String) -> String by codeSentToDelegate
    val code: String by text
    val resendCode: String by text
    val changeEmail: String by text
    val invalidEmail: String by text
    val invalidCode: String by text
    val codeFormat: String by text
    val rateLimited: String by text
    val mailUnavailable: String by text
    val offline: String by text
}
