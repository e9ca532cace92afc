package com.bradania.latex.ui

import com.bradania.latex.core.AppLanguage
import com.bradania.latex.core.Citations
import com.bradania.latex.core.Texts

/** What one finding reads as: the quoted title, or the entry's key when there is none. */
fun Texts.describeAlert(a: CitationAlertsModel.Shown): String {
  val ref =
    quotedTitle(a.title) ?: a.alert.key
  // Any kind other than retracted or concern, including an unrecognized one, reads as a
  // correction.
  return when (Citations.Finding.Kind.of(a.alert.kind)) {
    Citations.Finding.Kind.RETRACTED -> refsAlertRetracted(ref, a.project.name)
    Citations.Finding.Kind.CONCERN -> refsAlertConcern(ref, a.project.name)
    else -> refsAlertCorrected(ref, a.project.name)
  }
}

/** The title in this language's quotation marks, or null without a title. */
fun Texts.quotedTitle(title: String?): String? = title?.let {
  when (language) {
    AppLanguage.JA, AppLanguage.ZH_HANS, AppLanguage.ZH_HANT -> "「$it」"
    AppLanguage.DE -> "„$it“"
    AppLanguage.FR -> "« $it »"
    else -> "“$it”"
  }
}
