package com.bradania.latex.core

import java.util.Base64
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The Mathpix request and the reading of its reply.
 *
 * Mathpix is switched off. Its endpoints are `/v3/text` (an image) and
 * `/v3/strokes` (a recorded pen path). This file only builds the body and
 * reads the reply; sending it is left to the caller.
 */
object MathpixHook
{
	/** Whether the Mathpix engine is switched on. */
	const val ENABLED = false

	private const val TEXT_URL = "https://api.mathpix.com/v3/text"
	private const val STROKES_URL = "https://api.mathpix.com/v3/strokes"

	/** What would be sent. */
	class Call(val url: String, val headers: Map<String, String>, val body: JsonObject)

	/**
	 * The exact request. Drawn math goes by its strokes; anything else by its
	 * image, capped in size by the caller through [FormulaImage].
	 */
	fun request(input: MathInput, png: ByteArray, token: String): Call
	{
		// Strokes go out only for a drawing that has some; an empty drawing falls back to its
		// image, so [MathpixRecognizer] must test the same condition.
		val strokes = input.kind == MathInput.Kind.DRAWING && input.strokes.isNotEmpty()
		val body = buildJsonObject {
			// latex_styled is the only format asked for and the only field [candidates] reads.
			putJsonArray("formats") { add(JsonPrimitive("latex_styled")) }
			putJsonObject("metadata") { put("improve_mathpix", false) }
			if (strokes)
			{
				putJsonObject("strokes") {
					// The API nests a second strokes object inside the first.
					putJsonObject("strokes") {
						// Each value is rounded to one decimal: 12.345 becomes 123.45, then 123,
						// then 12.3.
						put("x", coordinates(input.strokes) { it.x })
						put("y", coordinates(input.strokes) { it.y })
					}
				}
			}
			else
			{
				put("rm_spaces", true)
				put("src", "data:image/png;base64," + Base64.getEncoder().encodeToString(png))
			}
		}

		return Call(
			url = if (strokes) STROKES_URL else TEXT_URL,
			headers = mapOf(
				"Content-Type" to "application/json",
				"app_token" to token
			),
			body = body
		)
	}

	/**
	 * The API takes a ragged array: stroke i holds its own points' coordinates,
	 * rounded to one decimal.
	 */
	private fun coordinates(strokes: List<List<MathPoint>>, of: (MathPoint) -> Double) =
		JsonArray(strokes.map { stroke ->
			JsonArray(stroke.map { JsonPrimitive((of(it) * 10).roundToLong() / 10.0) })
		})

	/**
	 * What a reply gives back.
	 *
	 * A reply that says something went wrong gives nothing: an error field next
	 * to a latex_styled field is still an error.
	 */
	fun candidates(reply: ByteArray): List<String>
	{
		val json = jsonObjectOf(reply) ?: return emptyList()
		// An error field makes the reply empty even when latex_styled is present.
		if (json.containsKey("error")) return emptyList()
		val raw = json.string("latex_styled") ?: return emptyList()
		return FormulaText.candidates(listOf(raw), 1)
	}
}
