/*
 * Maps wire names to a text precedence choice; of() returns null for an unknown name.
 */
package com.bradania.family

enum class FamilyTextPrecedence(val wire: String) {
    BUNDLED_WINS("bundledWins"),
    SERVER_WINS("serverWins");

    companion object {
        fun of(wire: String): FamilyTextPrecedence? =
            entries.firstOrNull { it.wire == wire }
    }
}
