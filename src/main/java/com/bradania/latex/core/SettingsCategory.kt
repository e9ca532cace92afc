package com.bradania.latex.core

/**
 * Every page of settings, in the order the menu lists them.
 *
 * [AI] and [COEDIT] appear only when the build offers them ([shown] is given that fact), so a page
 * whose capability is left out is not listed at all.
 */
enum class SettingsCategory(val id: String) {
    /**
     * Declaration order is the menu order. shown() filters entries without reordering them.
     */
    GENERAL("general"),
    EDITOR("editor"),
    AI("ai"),
    MATH("math"),
    GIT("git"),
    HISTORY("history"),
    COEDIT("coedit"),
    BRADANIA("bradania"),
    PLAN("plan"),
    GUIDE("guide"),
    FAQ("faq"),
    TROUBLESHOOTING("troubleshooting"),
    DEVICES("devices"),
    ABOUT("about"),
    ;

    /**
     * Ids must stay unique, since of() returns the first match. Unknown ids give null.
     */
    companion object {
        /** The page with this [id], or null when there is none. */
        fun of(id: String): SettingsCategory? = entries.firstOrNull { it.id == id }

        /**
         * The menu a build shows, in its order. The two capabilities that can be absent are the
         * only reason a page is missing.
         */
        fun shown(aiOffered: Boolean, coeditOffered: Boolean): List<SettingsCategory> =
            entries.filter { category ->
                !(category == AI && !aiOffered) && !(category == COEDIT && !coeditOffered)
            }
    }
}
