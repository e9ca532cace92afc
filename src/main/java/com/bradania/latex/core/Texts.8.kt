package com.bradania.latex.core

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class Texts private constructor(val language: AppLanguage, val locale: Locale, private val table: Table) {
    val coeditWaiting: String by text
    val coeditRemoved: String by text
    val coeditEnded: String by text
    val coeditGone: String by text
    val coeditTooManyProjects: String by text
    val coeditJoinHint: String by text
    val coeditOwnerIs: (String) -> String by arg("owner")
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
    val gitHubFailed: (String) -> String by arg("status")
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
    val gitRejected: (String) -> String by arg("reason")
    val gitBusy: String by text
    val gitUnsafePath: (String) -> String by arg("path")
    val gitSyncFailed: (String) -> String by arg("reason")
    val gitUpToDate: String by text
    val gitCancelled: String by text
    val gitSynced: (String, String) -> String by args("remote", "hash")

    class Table(
        val strings: JsonObject,
        val errorGuide: Map<String, ErrorGuide.Text>,
        val fallback: Table?,
    )

    companion object {
        // Plain strings are looked up under the property's own name.
        private val text: ReadOnlyProperty<Texts, String> = ReadOnlyProperty { t, p -> t.string(p.name) }

        // Each access returns a new lambda that reads the template when called. For example, "by
        // {owner}" with "x" gives "by x", and every occurrence is replaced.
        private fun arg(name: String): ReadOnlyProperty<Texts, (String) -> String> =
            ReadOnlyProperty { t, p -> { v: String -> t.string(p.name).replace("{$name}", v) } }

        // Replacement runs in order, so a "{second}" token inside the first value is also filled
        // by the second value.
        private fun args(first: String, second: String): ReadOnlyProperty<Texts, (String, String) -> String> =
            ReadOnlyProperty { t, p ->
                { a: String, b: String -> t.string(p.name).replace("{$first}", a).replace("{$second}", b) }
            }

        private fun number(name: String): ReadOnlyProperty<Texts, (Int) -> String> =
            ReadOnlyProperty { t, p -> { i: Int -> t.string(p.name).replace("{$name}", i.toString()) } }

        // The plural form is chosen by i before "{name}" is filled with its digits.
        private fun count(name: String): ReadOnlyProperty<Texts, (Int) -> String> =
            ReadOnlyProperty { t, p -> { i: Int -> t.plural(p.name, i).replace("{$name}", i.toString()) } }

        val JA: Texts by lazy { of(AppLanguage.JA) }
        val EN: Texts by lazy { of(AppLanguage.EN) }
        val ZH: Texts by lazy { of(AppLanguage.ZH_HANS) }

        // With no preferred-language list, the locale depends only on the language.
        fun of(language: AppLanguage, locale: Locale = AppLanguage.formattingLocale(language, emptyList())): Texts {
            return Texts(language, locale, table(language))
        }

        fun forLanguages(languages: List<String>): Texts {
            val language = AppLanguage.resolve(languages)
            return of(language, AppLanguage.formattingLocale(language, languages))
        }
        private val tables = ConcurrentHashMap<AppLanguage, Table>()

        // Kotlin's getOrPut on a ConcurrentMap is get-then-putIfAbsent, not computeIfAbsent, so
        // the nested table(EN) call below can't deadlock or throw. Two threads may both build a
        // table, but only the first one stored is kept and returned.
        private fun table(language: AppLanguage): Table = tables.getOrPut(language) {
            // Every language but English falls back to the English table.
            val fallback = if (language == AppLanguage.EN) null else table(AppLanguage.EN)
            // A missing resource gives empty strings and an empty guide, so every lookup goes to
            // the fallback.
            val root = read("texts/${language.id}.json")?.let(::jsonObjectOf)
            val strings = root?.get("strings") as? JsonObject ?: JsonObject(emptyMap())
            // Every errorGuide entry must be an object with "what" and "fix"; otherwise loading
            // the whole table throws.
            val guide = (root?.get("errorGuide") as? JsonObject).orEmpty().mapValues { (_, value) ->
                val item = value.jsonObject
                ErrorGuide.Text(item.getValue("what").jsonPrimitive.content, item.getValue("fix").jsonPrimitive.content)
            }
            Table(strings, guide, fallback)
        }

        // getClassLoader returns null for bootstrap-loaded classes, so the system loader stands
        // in. Bytes are decoded as UTF-8.
        private fun read(path: String): String? =
            (Texts::class.java.classLoader ?: ClassLoader.getSystemClassLoader())
                .getResourceAsStream(path)?.use { it.readBytes().decodeToString() }

    }
}
