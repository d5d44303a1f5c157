/*
 * Converts a HealthProfile to and from a JSON string. decodeHealth rebuilds each field and
 * replaces anything missing or unrecognised with UNANSWERED, false, an empty string or a dropped
 * entry. If nothing is stored or parsing throws, it returns a profile built from the legacy stage
 * string instead. encodeHealth writes the keys that decodeHealth reads.
 */
package org.example.bww.dev.core.data

import java.time.LocalDate
import org.example.bww.dev.core.model.AgeBand
import org.example.bww.dev.core.model.HealthAnswer
import org.example.bww.dev.core.model.HealthProfile
import org.example.bww.dev.core.model.KnownCondition
import org.example.bww.dev.core.model.LifeStage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Matching uses the exact constant name, so a value in different case, an unknown value or the
 * empty string from a missing key all give the fallback.
 */
private inline fun <reified E : Enum<E>> enumOr(value: String, fallback: E): E =
    enumValues<E>().firstOrNull { it.name == value } ?: fallback

fun decodeHealth(raw: String?, legacyStage: String): HealthProfile {
    // Used when nothing is stored yet or the stored JSON cannot be decoded.
    val fallback = HealthProfile(
        lifeStage = HealthProfile.fromLegacy(legacyStage),
        caregiver = legacyStage in setOf("CAREGIVER", "CHILD_CAREGIVER")
    )
    // Invalid JSON also ends in fallback, because the JSONObject constructor throws and
    // getOrDefault catches it.
    if (raw == null) return fallback
    return runCatching {
        val obj = JSONObject(raw)
        // careVisible defaults to true when absent, while the other booleans default to false.
        // Every KnownCondition gets an entry, so the map is always complete. Dates are kept only
        // if LocalDate.parse accepts them, and are otherwise stored as "".
        HealthProfile(
            ageBand = enumOr(obj.optString("age"), AgeBand.UNANSWERED),
            lifeStage = enumOr(obj.optString("life"), LifeStage.UNANSWERED),
            breastfeeding = enumOr(obj.optString("breastfeeding"), HealthAnswer.UNANSWERED),
            caregiver = obj.optBoolean("caregiver"),
            conditions = KnownCondition.entries.associateWith { condition ->
                enumOr(
                    obj.optJSONObject("conditions")?.optString(condition.name) ?: "",
                    HealthAnswer.UNANSWERED
                )
            },
            careVisible = obj.optBoolean("careVisible", true),
            cycleEnabled = obj.optBoolean("cycleEnabled"),
            estimatesEnabled = obj.optBoolean("estimatesEnabled"),
            cycleHistoryConfirmed = obj.optBoolean("cycleHistoryConfirmed"),
            clinicianDueDate = obj.optString("due").takeIf { runCatching { LocalDate.parse(it) }.isSuccess }
                ?: "",
            postpartumDate = obj.optString("postpartum")
                .takeIf { runCatching { LocalDate.parse(it) }.isSuccess } ?: "",
            savedSteps = obj.optJSONArray("steps")?.let { array ->
                buildSet {
                    for (index in 0 until array.length()) {
                        // A step such as 4 or -1 is skipped. An element that getInt cannot read
                        // throws instead, which discards the whole decode and returns fallback.
                        array.getInt(index).takeIf { it in 0..3 }?.let(::add)
                    }
                }
            } ?: emptySet()
        )
    }.getOrDefault(fallback)
}

fun encodeHealth(p: HealthProfile): String = JSONObject().apply {
    put("version", 1)
    put("age", p.ageBand.name)
    put("life", p.lifeStage.name)
    put("breastfeeding", p.breastfeeding.name)
    put("caregiver", p.caregiver)
    put(
        "conditions",
        JSONObject().apply { p.conditions.forEach { (k, v) -> put(k.name, v.name) } }
    )
    put("careVisible", p.careVisible)
    put("cycleEnabled", p.cycleEnabled)
    put("estimatesEnabled", p.estimatesEnabled)
    put("cycleHistoryConfirmed", p.cycleHistoryConfirmed)
    put("due", p.clinicianDueDate)
    put("postpartum", p.postpartumDate)
    // Sorting gives a stable order, so a set of {3, 0} is written as [0,3].
    put("steps", JSONArray(p.savedSteps.sorted()))
}.toString()
