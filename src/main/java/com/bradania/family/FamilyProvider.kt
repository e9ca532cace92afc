/*
 * Builds content URI strings from fixed relative paths: the helpers append an id or file name to a
 * base path, and uri() puts the edition's authority in front under the content scheme.
 */
package com.bradania.family

object FamilyProvider {
    const val LIBRARY = "latex/library"

    const val LINKS = "latex/links"

    const val CITED = "latex/cited"

    const val ACCEPTS = "latex/accepts"

    const val INBOX = "latex/inbox"

    const val INBOX_ID = "id"

    const val CHECK_TRAILS = "check/trails"

    const val CHECK_REQUESTS = "check/text/requests"

    const val CHECK_ANSWERS = "check/text/answers"

    const val CHECK_ID = "id"

    fun inboxItem(id: String): String = "$INBOX/$id"

    fun checkTrail(manuscriptId: String): String = "$CHECK_TRAILS/$manuscriptId"

    fun checkRequest(id: String): String = "$CHECK_REQUESTS/$id"

    fun checkAnswer(id: String): String = "$CHECK_ANSWERS/$id"

    fun checkText(file: String): String = "check/text/$file"

    fun uri(edition: FamilyEdition, path: String): String =
        "content://${edition.authority}/$path"
}
