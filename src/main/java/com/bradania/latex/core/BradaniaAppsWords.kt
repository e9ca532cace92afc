package com.bradania.latex.core

import com.bradania.family.FamilyTextField

/**
 * The family widget's words for the LaTeX app's own cards, decided in one place.
 */
object BradaniaAppsWords {
    /** The localized text for a card field, or null for fields this place does not decide. */
    fun text(id: String, field: FamilyTextField, t: Texts): String? {
        // Any id other than "mendeley" names Zotero here. It is used only in the ADDS arm, where
        // the id is "zotero" or "mendeley".
        val reference = if (id == "mendeley") "Mendeley" else "Zotero"
        // Matching the (id, field) pair gives each combination at most one arm. Unlisted pairs
        // such as "read" with REASON, or unknown ids, return null.
        return when (id to field) {
            "zotero" to FamilyTextField.NAME -> "Bradania for Zotero"
            "mendeley" to FamilyTextField.NAME -> "Bradania for Mendeley"
            "read" to FamilyTextField.NAME -> t.bradaniaReadName
            "zotero" to FamilyTextField.LINE -> t.bradaniaZoteroLine
            "mendeley" to FamilyTextField.LINE -> t.bradaniaMendeleyLine
            "read" to FamilyTextField.LINE -> t.bradaniaReadLine
            "zotero" to FamilyTextField.ADDS, "mendeley" to FamilyTextField.ADDS -> t.bradaniaAdds(reference)
            "read" to FamilyTextField.ADDS -> t.bradaniaReadAdds
            "zotero" to FamilyTextField.PRICE, "mendeley" to FamilyTextField.PRICE -> t.bradaniaPriceTerms
            "read" to FamilyTextField.PRICE -> t.bradaniaReadPriceTerms
            "zotero" to FamilyTextField.REASON -> t.bradaniaZoteroReason
            "mendeley" to FamilyTextField.REASON -> t.bradaniaMendeleyReason
            else -> null
        }
    }
}
