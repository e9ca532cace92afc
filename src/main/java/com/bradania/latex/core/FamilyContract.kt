package com.bradania.latex.core

/**
 * Paths and constants shared between a reader and the family's cloud.
 */
object FamilyContract {

    /** Purchase sources that count as bought. */
    val BOUGHT_SOURCES = setOf("apple", "google", "paddle")

    /** The upgrade price shown for the Paddle checkout. */
    const val PADDLE_PRICE = "$9.99"

    /** The Play product id of the upgrade. */
    const val PLAY_UPGRADE = "com.bradania.latex.upgrade"

    const val UPGRADE_CHECKOUT_PATH = "/api/upgrade-checkout"

    /** How long a pairing code is kept: one day. */
    const val CODE_KEEP_MILLIS = 24 * 60 * 60 * 1000L

    const val NOT_ELIGIBLE = "upgrade_not_eligible"

    val SILENT_REASONS = setOf("no_upgrade", "already_owned")

    /**
     * The reply from this path is what FamilyAnswer.of reads, and it must carry a boolean
     * eligible.
     */
    const val CHECK_PATH = "/api/family/check"
    const val CODE_PATH = "/api/family/code"
}
