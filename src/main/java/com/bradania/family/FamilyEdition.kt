package com.bradania.family

/**
 * The six Bradania editions, each with its id and Android package name.
 *
 * Detection is by package name; unknown package names resolve to null.
 */
enum class FamilyEdition(val id: String, val androidPackage: String) {
    /**
     * For example, ZOTERO's authority is com.bradania.zotero.family.
     */
    ZOTERO("zotero", "com.bradania.zotero"),
    MENDELEY("mendeley", "com.bradania.mendeley"),
    READ("read", "com.bradania.read"),
    LATEX("latex", "com.bradania.latex"),
    CHECK("check", "com.bradania.check"),
    SCOUT("scout", "com.bradania.scout"),
    ;

    /** The edition's family authority: `<package>.family`. */
    val authority: String get() = "$androidPackage.family"

    companion object {
        /**
         * Matching is exact and case-sensitive; if two entries shared a package, the earlier entry
         * would always win.
         */
        fun ofPackage(name: String): FamilyEdition? = entries.firstOrNull { it.androidPackage == name }
    }
}
