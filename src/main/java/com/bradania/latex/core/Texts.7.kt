package com.bradania.latex.core

import kotlin.properties.ReadOnlyProperty
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class Texts(
    val language: AppLanguage,
    /** The strings for [language]; lookups fall through to its fallback table. */
    private val table: Table,
) {
    /**
     * Each plain string's JSON key is its Kotlin property name, so renaming a property changes the
     * key it reads and it falls back to showing the key.
     */
    companion object {
        /** Shared delegate for the plain strings: looks up the property's own name. */
        private val text: ReadOnlyProperty<Texts, String> =
            ReadOnlyProperty { texts, property -> texts.string(property.name) }
    }

    /**
     * The fallback chain must end in null, because a cycle would make form loop forever.
     */
    class Table(
        val strings: JsonObject,
        val errorGuide: Map<String, ErrorGuide.Text>,
        val fallback: Table?,
    )

    val mathFailed: String by text
    val mathInline: String by text
    val mathDisplay: String by text
    val mathAnother: String by text
    val mathEngineComputer: String by text

    val mathModelNeeded: (String) -> String by f

    val mathDownload: String by text
    val mathDownloading: String by text
    val mathStopDownload: String by text

    val mathDownloadFailed: (String) -> String by f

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

    val computerCodePrompt: (String) -> String by f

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

    val hostListening: (String) -> String by f
    val hostNoNetwork: String by text
    val hostFailed: String by text
    val hostStopped: String by text
    val hostFirewallWindows: String by text

    val hostFirewallLinux: (Int) -> String by f

    val hostMathReady: String by text
    val hostMathMissing: String by text

    val hostLocal: (String) -> String by f

    val hostLocalMissing: String by text
    val hostStart: String by text
    val hostQr: (Int) -> String by f

    val hostQrAlt: String by text
    val hostQrFallback: String by text
    val hostShowDigits: String by text

    val hostDigits: (Int) -> String by f

    val hostDevices: String by text
    val hostForget: String by text

    /**
     * This checks only the direct fallback, unlike form, which walks the whole chain.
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

    val coeditWhere: (String, String) -> String by f
    val coeditOnline: String by text
    val coeditRemove: String by text

    val coeditRemoveTitle: (String) -> String by f
    val coeditRemoveBody: String by text

    val coeditGitOther: (String) -> String by f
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
    fun plural(key: String, count: Int): String = form(key, Plurals.category(language, count).key)

    /** Whether [key] is present in this language's own table (not its fallback). */
    internal fun hasOwn(key: String): Boolean = key in table.strings

    /**
     * With a null category, an object entry resolves through its "other" form.
     */
    private fun form(key: String, category: String?): String {
        var t: Table? = table
        while (t != null) {
            val node = t.strings[key]
            // A string value is returned as found. A JSON null, either directly or as the chosen
            // plural form, ends the search at once, so the key is returned and later fallbacks are
            // not consulted. Any other node type, such as an array, is skipped as if absent.
            when (node) {
                is JsonPrimitive -> return node.contentOrNull ?: break
                is JsonObject -> {
                    // A missing category falls back to "other". For example, with {"one": "1
                    // file", "other": "%d files"} and category "few", the result is "%d files".
                    val chosen = node[category ?: "other"] ?: node["other"]
                    return (chosen as? JsonPrimitive)?.contentOrNull ?: break
                }
                else -> Unit
            }
            t = t.fallback
        }
        // When no table has a usable entry, the key itself is shown.
        return key
    }
}
