package com.bradania.latex.core

import kotlin.properties.ReadOnlyProperty

// Localized UI string accessors for search, tables, word counts, templates,
// spell checking, updates and references.
// Plain strings share the `text` delegate, which resolves the value from the property;
// formatted strings are functions built on the same lookup.
class Texts {
    val replaceAll: String by text
    /**
     * Reading this property never looks anything up; it returns a new function, and the text is
     * resolved only when that function runs, with searchMatches itself as the key. The resolved
     * text must therefore hold exactly one placeholder that fits an Int. For example, a pattern of
     * "%d matches" called with 3 gives "3 matches".
     */
    val searchMatches: (Int) -> String by format1<Int>()
    val searchNoMatches: String by text
    val searchTooMany: String by text
    /**
     * The single String argument fills a %s-style placeholder. A text with no placeholder ignores
     * the argument, and a text with two placeholders fails when formatted.
     */
    val searchInvalid: (String) -> String by format1<String>()
    val replacedN: (Int) -> String by format1<Int>()
    val confirmReplaceAll: (Int) -> String by format1<Int>()
    val insertFigure: String by text
    val insertTable: String by text
    val editTable: String by text
    val wordCount: String by text
    val mathPreview: String by text
    val mathPreviewFailed: String by text
    val spellNoSuggestions: String by text
    val fromPhotos: String by text
    val fromFiles: String by text
    val figureCopiesTo: (String) -> String by format1<String>()
    val caption: String by text
    val label: String by text
    val figureWidth: String by text
    val addToPreamble: (String) -> String by format1<String>()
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
    /**
     * The argument is inserted as given, with no escaping, so any % it contains is not treated as
     * a placeholder.
     */
    val updateAvailableBody: (String) -> String by format1<String>()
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
    /**
     * The two arguments are passed in order, so the first placeholder takes the first String and
     * the second takes the second. A translation can swap them only by using positional
     * placeholders such as %2$s.
     */
    val refsAdded: (String, String) -> String by format2<String, String>()
    val refsFindingRetracted: (String, String) -> String by format2<String, String>()
    val refsFindingConcern: (String, String) -> String by format2<String, String>()
    val refsFindingCorrected: (String, String) -> String by format2<String, String>()
    val refsFindingNotInBib: (String) -> String by format1<String>()
    val refsCheckTitle: String by text
    val refsTexErrors: String by text
    val refsNotice: String by text
    val refsFindingMismatch: (String, String) -> String by format2<String, String>()
    val refsMismatchDoi: (String, String) -> String by format2<String, String>()
    val refsMismatchYear: (String, String) -> String by format2<String, String>()
    val refsUpdateFromBradania: String by text
    val refsEntryUpdated: (String) -> String by format1<String>()
    val refsAlertsTitle: String by text
    val refsAlertRetracted: (String, String) -> String by format2<String, String>()
    val refsAlertConcern: (String, String) -> String by format2<String, String>()
    val refsAlertCorrected: (String, String) -> String by format2<String, String>()
    val refsAlertMark: String by text
    val refsConnect: String by text
    val refsConnectHint: String by text
    val refsLinkedTo: (String) -> String by format1<String>()
    /**
     * The Int is formatted with the default locale, so digits and grouping can differ between
     * devices. The text itself must carry any plural wording, because only one form is looked up.
     */
    val refsPapers: (Int) -> String by format1<Int>()
    val refsUpdated: (String) -> String by format1<String>()
    val refsUnlink: String by text
    val refsSubcollections: String by text
    val refsBibName: String by text
    val refsConnectButton: String by text
    val refsNoCollections: String by text
    val refsUpdateBradania: String by text
    val refsBibHeader: String by text
    val refsEditedTitle: String by text
    val refsEditedBody: (String) -> String by format1<String>()
    val refsOverwrite: String by text
    val refsAddLineTitle: (String) -> String by format1<String>()
    val refsAdd: String by text
    val refsMarks: String by text

    // Formats the text looked up for the property with one argument.
    private fun <A> format1(): ReadOnlyProperty<Texts, (A) -> String> =
        ReadOnlyProperty { texts, property -> { a: A -> text.getValue(texts, property).format(a) } }

    // Formats the text looked up for the property with two arguments.
    private fun <A, B> format2(): ReadOnlyProperty<Texts, (A, B) -> String> =
        ReadOnlyProperty { texts, property -> { a: A, b: B -> text.getValue(texts, property).format(a, b) } }
}
