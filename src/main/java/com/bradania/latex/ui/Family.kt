package com.bradania.latex.ui

import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.Texts

/** The words for a family-plan failure; anything else falls back to [describe]. */
fun Texts.describeFamily(e: Throwable, issuing: Boolean): String {
    // An invalid request or a 404 gets family-specific wording.
    if (e is BradaniaApiError && (e.code == "invalid_request" || e.status == 404))
        // When issuing, the try-later wording replaces the details; otherwise status and code show
        // as is, e.g. "404 invalid_request".
        return if (!issuing) somethingWrong("${e.status} ${e.code}") else familyCodeLater
    // Other errors, including other BradaniaApiError cases, get the general wording.
    return describe(e)
}

/** The words for each [FamilyModel.CodeOutcome]. */
fun Texts.codeOutcome(o: FamilyModel.CodeOutcome): String = when (o) {
    // No else branch, so a new CodeOutcome will not compile until it is worded here.
    FamilyModel.CodeOutcome.ACCEPTED -> familyCodeAccepted
    FamilyModel.CodeOutcome.INVALID -> familyCodeInvalid
    FamilyModel.CodeOutcome.EXPIRED -> familyCodeExpired
    FamilyModel.CodeOutcome.USED -> familyCodeUsed
    FamilyModel.CodeOutcome.SAME_EDITION -> familyCodeSameEdition
}
