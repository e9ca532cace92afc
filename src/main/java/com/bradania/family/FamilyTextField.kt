package com.bradania.family

// Text fields known by wire name; of() returns null for an unknown one.
enum class FamilyTextField(val wire: String) {
    NAME("name"),
    LINE("line"),
    ADDS("adds"),
    PRICE("price"),
    REASON("reason");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Name" returns null.
         */
        fun of(wire: String): FamilyTextField? =
            entries.firstOrNull { it.wire == wire }
    }
}
