/*
 * Holds a product's optional serializable text maps, one per field, and lets callers pick a map by
 * FamilyTextField instead of by property.
 */
package com.bradania.family

import kotlinx.serialization.Serializable

/**
 * Product texts, one map per field. All fields are optional.
 */
@Serializable
data class FamilyProductText(
    val name: Map<String, String>? = null,
    val line: Map<String, String>? = null,
    val adds: Map<String, String>? = null,
    val price: Map<String, String>? = null,
    val reason: Map<String, String>? = null,
) {
    /**
     * With no else branch, this when must cover every FamilyTextField case to compile; an unset
     * field returns null.
     */
    fun get(field: FamilyTextField): Map<String, String>? = when (field) {
        FamilyTextField.NAME -> name
        FamilyTextField.LINE -> line
        FamilyTextField.ADDS -> adds
        FamilyTextField.PRICE -> price
        FamilyTextField.REASON -> reason
    }
}
