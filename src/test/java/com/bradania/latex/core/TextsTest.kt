/*
 * Checks the English text table by reflection over its getters, then a few plural, language
 * fallback and error-explanation lookups.
 */
package com.bradania.latex.core

import java.lang.reflect.ParameterizedType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TextsTest {

    /** Every String or function property of Texts, read through its getter on the English texts. */
    private fun filled(): Map<String, String> = Texts::class.java.declaredMethods
        .filter { it.name.startsWith("get") && it.parameterCount == 0 }
        .mapNotNull { getter ->
            val key = getter.name.removePrefix("get").replaceFirstChar(Char::lowercaseChar)
            // A one-argument function is called with 2 when its generic type names Integer, and
            // with "a" otherwise. Two-argument functions get "a" and "b", so every placeholder
            // receives a value.
            val ints = getter.genericReturnType.let { it is ParameterizedType && "Integer" in it.typeName }
            @Suppress("UNCHECKED_CAST")
            val text = when (val value = getter.invoke(Texts.EN)) {
                is String -> value
                is Function2<*, *, *> -> (value as (String, String) -> String)("a", "b")
                is Function1<*, *> -> if (ints) (value as (Int) -> String)(2) else (value as (String) -> String)("a")
                else -> return@mapNotNull null
            }
            // The key is the getter name without get and with its first letter lowered, so
            // getSampleName becomes sampleName.
            key to text
        }.toMap()

    @Test
    fun englishHasATextForEveryKeyWithItsPlaceholdersFilled() {
        val texts = filled()
        // Requiring over 700 entries makes the test fail if reflection finds few getters, instead
        // of passing on an almost empty map.
        assertTrue(texts.size > 700)
        // A missing key reads as the key itself; a placeholder name the table does not share stays in braces.
        val bad = texts.filter { (key, text) -> text.isBlank() || text == key || Regex("""\{\w+}""").containsMatchIn(text) }
        assertEquals(emptyMap<String, String>(), bad)
    }

    @Test
    fun pluralsAndFallbackAndErrorGuide() {
        assertEquals("1 day", Texts.EN.daysN(1))
        assertEquals("3 days", Texts.EN.daysN(3))
        assertEquals(Texts.EN.sampleName, Texts.of(AppLanguage.FR).sampleName)
        ErrorGuide.rules.forEach { assertNotNull(it.key, Texts.EN.errorText(it.key)) }
        // A line naming a missing file matches the file_not_found rule, and the explanation quotes
        // the file name.
        val explained = ErrorGuide.explain("! LaTeX Error: File `tikzz.sty' not found.", AppLanguage.EN)!!
        assertEquals("file_not_found", explained.key)
        assertTrue(explained.what.contains("tikzz.sty"))
    }
}
