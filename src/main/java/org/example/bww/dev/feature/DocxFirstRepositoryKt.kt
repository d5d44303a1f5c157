/*
 * Copies a JSONArray into a Kotlin list in index order, either as objects or as strings.
 */
package org.example.bww.dev.feature

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

internal fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
