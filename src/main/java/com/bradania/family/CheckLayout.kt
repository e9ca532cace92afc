package com.bradania.family

import java.time.Duration

/**
 * Paths, names and limits shared by check text requests, their answers and
 * the read trails.
 */
public object CheckLayout {
    /** The folder, relative to the app folder. */
    public const val FOLDER: String = "check"

    /**
     * Texts and requests share this folder, so request files sit under `text/requests`.
     */
    public const val TEXT: String = "text"

    /** Per-manuscript read trails. */
    public const val TRAILS: String = "trails"

    public const val REQUESTS: String = "$TEXT/requests"

    public const val OWNER_LICENSE: String = "owner-check.license"

    public const val OWNER_PROOF: String = "owner-check.jws"

    /** The byte ceiling for the whole folder: 256 MiB. */
    public const val MAX_FOLDER_BYTES: Long = 256L * 1024 * 1024

    /** The byte ceiling for one text: 8 MiB. */
    public const val MAX_TEXT_BYTES: Int = 8 * 1024 * 1024

    /** How many papers one request file may carry. */
    public const val MAX_REQUEST_PAPERS: Int = 500

    /** How long a request stays answerable after it was created. */
    public val REQUEST_LIFETIME: Duration = Duration.ofDays(7)

    /** How long fetched text is held. */
    public val TEXT_LIFETIME: Duration = Duration.ofDays(30)

    /**
     * One trail file per manuscript, `trails/<manuscriptId>.json`.
     */
    public fun trail(manuscriptId: String): String = "$TRAILS/$manuscriptId.json"

    /** A request's file is named by its id. */
    public fun request(id: String): String = "$REQUESTS/$id.json"

    /** One folder per edition: `text/<edition>`. */
    public fun editionFolder(edition: String): String = "$TEXT/$edition"

    /** A request's answer: `text/<edition>/answers/<request>.json`. */
    public fun answer(edition: String, request: String): String =
        "${editionFolder(edition)}/answers/$request.json"

    /** One paper's text: `papers/<library>/<id>.json`, each part made file-safe. */
    public fun paperText(ref: PaperRef): String =
        "papers/${fileName(ref.library)}/${fileName(ref.id)}.json"

    /** Where a request is sent, on the build whose scheme is given. */
    public fun textRequestUrl(scheme: String, id: String): String =
        "$scheme://check-text?request=$id"

    /** The link the checker answers with once a request's text is ready. */
    public fun textReadyUrl(id: String, edition: String): String =
        "bradania-check://text-ready?request=$id&edition=$edition"

    /**
     * Keeps ASCII letters and digits, `.`, `-` and `_`, turns every other
     * character into `_`, and replaces a leading `.` with `_`.
     */
    internal fun fileName(part: String): String = part.map {
        // `&&` binds tighter than `||`, so letters and digits must be ASCII but `.`, `-` and `_`
        // always pass. For example, `a/é b` becomes `a___b`, and `..` becomes `_.`, so a part
        // never names a parent or hidden entry.
        if (it.isLetterOrDigit() && it.code < 128 || it == '.' || it == '-' || it == '_') it else '_'
    }.joinToString("").let { if (it.startsWith(".")) "_${it.drop(1)}" else it }
}
