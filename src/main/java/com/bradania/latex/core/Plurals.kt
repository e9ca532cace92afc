package com.bradania.latex.core

import kotlin.math.abs

/**
 * The plural categories the app uses, chosen for an integer and a language.
 *
 * A phrase that varies with a number is one phrase per category. Only the categories a
 * language can produce exist in it, and `other` is the fallback.
 */
object Plurals {

    enum class Category {
        /**
         * Declaration order is the order categories() returns, since the sorted set compares by
         * ordinal.
         */
        ZERO, ONE, TWO, FEW, MANY, OTHER;

        /** The lowercase name, used as a key. */
        val key: String get() = name.lowercase()
    }

    /** The category [count] falls in for [language]. */
    fun category(language: AppLanguage, count: Long): Category {
        // The sign is ignored: -2 takes the same category as 2.
        val n = abs(count)
        // Last digit and last two digits drive the Slavic rules.
        val mod10 = n % 10
        val mod100 = n % 100
        // Used for whole millions: 2,000,000 is many in French, 2,000,001 is other.
        val mod1000000 = n % 1_000_000
        return when (language) {
            // One form covers every number.
            AppLanguage.ID, AppLanguage.JA, AppLanguage.KO, AppLanguage.MS,
            AppLanguage.TH, AppLanguage.VI,
            AppLanguage.ZH_HANS, AppLanguage.ZH_HANT -> Category.OTHER

            // One for exactly one, other for the rest.
            AppLanguage.DA, AppLanguage.DE, AppLanguage.EL, AppLanguage.EN, AppLanguage.FI,
            AppLanguage.HU, AppLanguage.ML, AppLanguage.MR, AppLanguage.NB, AppLanguage.NL,
            AppLanguage.OR, AppLanguage.SV, AppLanguage.TA, AppLanguage.TE, AppLanguage.TR,
            AppLanguage.UR ->
                if (n == 1L) Category.ONE else Category.OTHER

            // Zero and one stand apart; two; 3-10 are few; 11-99 are many; the rest other.
            AppLanguage.AR -> when {
                n == 0L -> Category.ZERO
                n == 1L -> Category.ONE
                n == 2L -> Category.TWO
                // Checked after the exact values: 103 is few, but 102 matches neither range and is
                // other.
                n % 100 in 3..10 -> Category.FEW
                // 111 is many; 100 and 200 are other.
                n % 100 in 11..99 -> Category.MANY
                else -> Category.OTHER
            }

            // One is one; zero and 1-19 of each hundred are few; the rest other.
            AppLanguage.RO ->
                if (n == 1L) Category.ONE
                else if (n == 0L || n % 100 in 1..19) Category.FEW
                else Category.OTHER

            // Slavic: few for 2-4 in the last digit, outside 12-14. Russian and Ukrainian
            // count one by the last digit; Polish only for exactly one.
            AppLanguage.RU, AppLanguage.UK ->
                if (mod10 == 1L && mod100 != 11L) Category.ONE
                else if (mod10 in 2..4 && mod100 !in 12..14) Category.FEW
                else Category.MANY
            // 22 is few, while 21 is many because one needs exactly 1.
            AppLanguage.PL ->
                if (n == 1L) Category.ONE
                else if (mod10 in 2..4 && mod100 !in 12..14) Category.FEW
                else Category.MANY
            // Exact values only: 22 is other.
            AppLanguage.CS, AppLanguage.SK ->
                if (n == 1L) Category.ONE else if (n in 2..4) Category.FEW else Category.OTHER
            // Same one and few as Russian, but the rest is other: 21 is one, 25 other.
            AppLanguage.HR ->
                if (mod10 == 1L && mod100 != 11L) Category.ONE
                else if (mod10 in 2..4 && mod100 !in 12..14) Category.FEW
                else Category.OTHER

            // Hebrew is one and two, never "two for any multiple of two": 20 is other.
            AppLanguage.HE -> when (n) {
                1L -> Category.ONE
                2L -> Category.TWO
                else -> Category.OTHER
            }

            // Slovenian goes by the last two digits.
            AppLanguage.SL ->
                when (mod100) {
                    // Last two digits: 101 is one, 102 two, 103 few.
                    1L -> Category.ONE
                    2L -> Category.TWO
                    3L, 4L -> Category.FEW
                    else -> Category.OTHER
                }

            // Zero to one is one; whole millions are many.
            AppLanguage.FR, AppLanguage.PT_BR ->
                if (n <= 1) Category.ONE else if (mod1000000 == 0L && n != 0L) Category.MANY else Category.OTHER

            // One is one; whole millions are many.
            AppLanguage.ES, AppLanguage.IT, AppLanguage.CA, AppLanguage.PT_PT ->
                if (n == 1L) Category.ONE else if (mod1000000 == 0L && n != 0L) Category.MANY else Category.OTHER

            // Zero counts as one here too.
            AppLanguage.HI, AppLanguage.BN, AppLanguage.GU, AppLanguage.KN, AppLanguage.PA ->
                if (n <= 1) Category.ONE else Category.OTHER
        }
    }

    /** Unknown numbers take the fallback, so it has to exist whatever the language has. */
    fun categories(language: AppLanguage): Set<Category> =
        ((0L..1000L) + 1_000_000L).mapTo(sortedSetOf<Category>()) { category(language, it) } + Category.OTHER
}
