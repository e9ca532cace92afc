package com.bradania.family

/**
 * The file and folder names the family writes.
 */
object FamilyLayout {
    /** The folder a product keeps its work in. */
    const val FOLDER: String = "latex"

    /** The folder holding inbox items. */
    const val INBOX: String = "inbox"

    /** The custom URL of the inbox. */
    const val INBOX_URL: String = "bradania-latex://inbox"

    /** The working files the product keeps. */
    const val ACCEPTS: String = "accepts-latex.json"
    /**
     * These working files carry the same "-latex" suffix as ACCEPTS.
     */
    const val CITED: String = "cited-latex.json"
    const val LINKS: String = "links-latex.json"

    /** Where one inbox item is stored. */
    fun inboxItem(id: String): String = "$INBOX/$id.json"

    /** The owner record of an edition, and its signed proof. */
    fun owner(edition: String): String = "owner-$edition.json"

    /**
     * The proof has the owner record's name and differs only in its extension: edition "2" gives
     * "owner-2.json" and "owner-2.jws".
     */
    fun ownerProof(edition: String): String = "owner-$edition.jws"

    /** The catalogue of an edition. */
    fun catalogue(edition: String): String = "library-$edition.json"
}
