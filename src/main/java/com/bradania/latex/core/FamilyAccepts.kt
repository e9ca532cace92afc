package com.bradania.latex.core

import com.bradania.family.InboxAccepts
import com.bradania.family.InboxItem
import java.time.Instant

/**
 * Decides what the editor's `.accepts` declaration must be, from whether a reader is present.
 *
 * Pure logic over a nullable read and a `now`: the store reads and writes files, this only
 * has to know what they must contain.
 */
object FamilyAccepts {

    /** The kinds a reader accepts. */
    val KINDS = listOf(InboxItem.Kind.QUOTE, InboxItem.Kind.CITE, InboxItem.Kind.FORMULA)

    /** What to do with the .accepts file. */
    sealed interface Change {
        /** Its contents must become exactly this. */
        data class Write(val text: String) : Change

        /** It must not exist. */
        data object Remove : Change
    }

    /**
     * [existing] is the file's current text, or null when there is none. Returns null when
     * nothing needs to change. A file that cannot be decoded counts as absent and is
     * rewritten.
     */
    fun change(existing: String?, reading: Boolean, now: Instant): Change? {
        // With no reader the file is only removed if it exists. Absent with no reader returns
        // null, so a missing file is never deleted again.
        if (!reading) return existing?.let { Change.Remove }

        // The timestamp from now only matters when this is written. The comparison below looks at
        // kinds alone.
        val accepts = InboxAccepts.of(now, KINDS)

        // Decode before comparing, so a file that cannot be read back is rewritten rather
        // than believed.
        val current = existing?.let { runCatching { InboxAccepts.decode(it) }.getOrNull() }
        // A file differing only in its timestamp is kept. A missing or undecodable file gives a
        // null current, which never equals the kinds, so it is rewritten.
        if (current?.kinds == accepts.kinds) return null

        return Change.Write(accepts.encode())
    }
}
