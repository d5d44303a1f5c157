/*
 * Holds a person's private profile and converts it to and from a versioned JSON string. serialize
 * writes every field together with schema 3, and parse rejects any other schema before reading
 * fields back. Health data goes through encodeHealth and decodeHealth, and decoding also receives
 * the stored stage.
 */
package org.example.bww.dev.core.data

import org.example.bww.dev.core.model.HealthProfile
import org.json.JSONArray
import org.json.JSONObject

data class SecureSelfProfile(
    val displayName: String = "",
    val avatar: String = "",
    val stage: String = "",
    val areaId: String = "",
    val division: String = "",
    val district: String = "",
    val child: String = "",
    val health: HealthProfile = HealthProfile(),
    val dismissedPlans: Set<String> = emptySet(),
    val sensitiveTopics: Boolean = false,
) {
    /**
     * Dismissed ids are sorted before writing, so equal sets give identical JSON text whatever the
     * set's iteration order. encodeHealth must return a JSON object string, or the JSONObject
     * constructor throws.
     */
    fun serialize(): String =
        JSONObject()
            .put("schema", 3)
            .put("name", displayName)
            .put("avatar", avatar)
            .put("stage", stage)
            .put("area", areaId)
            .put("division", division)
            .put("district", district)
            .put("child", child)
            .put("health", JSONObject(encodeHealth(health)))
            .put("dismissed", JSONArray(dismissedPlans.sorted()))
            .put("sensitiveTopics", sensitiveTopics)
            .toString()

    companion object {
        fun parse(raw: String): SecureSelfProfile {
            val root = JSONObject(raw)
            // getInt throws when schema is missing or not numeric. A present but different number,
            // such as 2, fails this require.
            require(root.getInt("schema") == 3) { "Unsupported private profile format" }
            // A missing dismissed array becomes an empty set, absent strings become empty, and
            // duplicate ids collapse in toSet. A missing health object throws through
            // getJSONObject.
            val dismissedJson = root.optJSONArray("dismissed") ?: JSONArray()
            return SecureSelfProfile(
                displayName = root.optString("name"),
                avatar = root.optString("avatar"),
                stage = root.optString("stage"),
                areaId = root.optString("area"),
                division = root.optString("division"),
                district = root.optString("district"),
                child = root.optString("child"),
                health = decodeHealth(root.getJSONObject("health").toString(), root.optString("stage")),
                dismissedPlans = (0 until dismissedJson.length()).map { dismissedJson.getString(it) }.toSet(),
                sensitiveTopics = root.optBoolean("sensitiveTopics"),
            )
        }
    }
}
