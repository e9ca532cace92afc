package com.bradania.latex.core

import com.bradania.family.FamilyEdition

/**
 * Pinned signing-certificate digests (hex SHA-256) accepted for each family edition.
 * An app is trusted only when it is a known family edition other than LaTeX and is signed
 * with one of its pinned certificates.
 */
object FamilySigners {
    /**
     * Only the package name determines the edition. A digest listed under two editions, as with
     * ZOTERO and READ here, is checked only against the edition that the package resolves to.
     */
    val PINNED: Map<FamilyEdition, Set<String>> = mapOf(
        FamilyEdition.ZOTERO to setOf(
            "8fe9c08b3a058ce47bb8f08ddfbbb68b73d01a21f7ac5da7f147a74ae45c48f2",
            "b6f7bb3efb5783ccd17371989b85c4f37e709f6cfbf1ba0e138588d6b862c4e4",
        ),
        FamilyEdition.MENDELEY to setOf(
            "a702021dfe07ba3c9726b0eea0f53de47c93ac8df7d5c2956f6d738453495133",
            "08d96898bd423c082449c162e5ed0684a6d6da645c2eb6943bd6783e3abed4ed",
        ),
        FamilyEdition.READ to setOf(
            "bcff4a16eacf238f07311bd0734c26374d0f3bbf25e0c8503c1293ca1807deee",
            "b6f7bb3efb5783ccd17371989b85c4f37e709f6cfbf1ba0e138588d6b862c4e4",
        ),
    )

    /** All pinned digests, normalized, without duplicates and sorted. */
    val digests: List<String> get() = PINNED.values.flatten().map { normalize(it) }.distinct().sorted()

    /** Drops colons and spaces and lowercases the hex. */
    fun normalize(hex: String): String = hex.replace(":", "").replace(" ", "").lowercase()

    /** Decode a hex digest into its 32 bytes, or null for anything not 32 bytes of hex. */
    fun bytes(hex: String): ByteArray? {
        val clean = normalize(hex)
        // 64 hex characters make 32 bytes. Because normalize runs first, "AB:CD" and "ab cd" are
        // both read as "abcd".
        if (clean.length != 64 || !clean.all { it in "0123456789abcdef" }) return null
        // Each byte comes from two hex characters, e.g. "ff" gives 255, stored as the signed byte
        // -1.
        return ByteArray(32) { clean.substring(it * 2, it * 2 + 2).toInt(radix = 16).toByte() }
    }

    /** Whether any of the caller's [packages] is a trusted family app. */
    fun allowsCaller(
        packages: List<String>,
        signedWith: (String, ByteArray) -> Boolean,
        pinned: Map<FamilyEdition, Set<String>> = PINNED,
    ): Boolean = packages.any { isFamilyApp(it, signedWith, pinned) }

    /** Whether [providerPackage] is [edition]'s own package and a trusted family app. */
    fun trustsProvider(
        edition: FamilyEdition,
        providerPackage: String?,
        signedWith: (String, ByteArray) -> Boolean,
        pinned: Map<FamilyEdition, Set<String>> = PINNED,
    ): Boolean = providerPackage == edition.androidPackage && isFamilyApp(providerPackage, signedWith, pinned)

    /**
     * The edition is taken from the package name, and only that edition's pinned digests are
     * tried.
     */
    private fun isFamilyApp(
        pkg: String,
        signedWith: (String, ByteArray) -> Boolean,
        pinned: Map<FamilyEdition, Set<String>>,
    ): Boolean {
        // LaTeX itself is never trusted as a family signer; a failing signature check counts as no match.
        val edition = FamilyEdition.ofPackage(pkg)?.takeIf { it != FamilyEdition.LATEX } ?: return false
        // Malformed pinned entries are dropped silently, so an edition with none that decode never
        // matches.
        val pinnedDigests = pinned[edition].orEmpty().mapNotNull { bytes(it) }
        // One matching digest is enough. If signedWith throws, that digest counts as a mismatch
        // instead of the exception propagating.
        return pinnedDigests.any { runCatching { signedWith(pkg, it) }.getOrDefault(false) }
    }
}
