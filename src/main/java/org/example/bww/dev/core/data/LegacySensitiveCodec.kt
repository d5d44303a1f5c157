/*
 * Turns reminder, period and reminder-event records into tagged JSON strings and back, for the
 * legacy-self person only. Encoders reject any other person id. Each decoder parses the text, runs
 * verify on it, and then rebuilds the record from positional constructor arguments.
 */
package org.example.bww.dev.core.data

import org.json.JSONObject

object LegacySensitiveCodec {
    /**
     * Writes sixteen keys under schema 1 with type REMINDER, and the require throws for any other
     * personId.
     */
    fun reminder(r: ReminderRecord): String { require(r.personId == "legacy-self"); return JSONObject().apply { put("schema",1); put("type","REMINDER"); put("id",r.id); put("personId",r.personId); put("kind",r.kind); put("targetLocal",r.targetLocal); put("enabled",r.enabled); put("completed",r.completed); put("notified",r.notified); put("title",r.title); put("recurrence",r.recurrence); put("weekdays",r.weekdays); put("zoneId",r.zoneId); put("clockTime",r.clockTime); put("quietHours",r.quietHours); put("revision",r.revision) }.toString() }
    /**
     * A null endDate or pain is written as JSONObject.NULL, so the key stays present and
     * decodePeriod can test it with isNull.
     */
    fun period(r: PeriodRecord): String { require(r.personId == "legacy-self"); return JSONObject().apply { put("schema",1); put("type","PERIOD"); put("id",r.id); put("personId",r.personId); put("startDate",r.startDate); put("endDate",r.endDate ?: JSONObject.NULL); put("flow",r.flow); put("pain",r.pain ?: JSONObject.NULL); put("notes",r.notes); put("updatedAt",r.updatedAt); put("symptoms",r.symptoms) }.toString() }
    fun event(r: ReminderEvent): String { require(r.personId == "legacy-self"); return JSONObject().apply { put("schema",1); put("type","REMINDER_EVENT"); put("id",r.id); put("personId",r.personId); put("reminderId",r.reminderId); put("occurrence",r.occurrence); put("state",r.state); put("atEpoch",r.atEpoch) }.toString() }
    /**
     * Checks schema 1, the type tag, the requested id and the person id. A REMINDER blob passed to
     * decodePeriod, for example, fails here, while a missing key throws JSONException from the
     * getters first.
     */
    private fun JSONObject.verify(kind: String, id:String): JSONObject { require(getInt("schema")==1 && getString("type")==kind && getString("id")==id && getString("personId")==LegacySelfScope.ID) { "Encrypted record identity mismatch" }; return this }
    fun decodeReminder(id:String, json:String)=JSONObject(json).verify("REMINDER",id).run{ ReminderRecord(getString("id"),getInt("kind"),getString("targetLocal"),getBoolean("enabled"),getBoolean("completed"),getBoolean("notified"),getString("title"),getString("recurrence"),getString("weekdays"),getString("zoneId"),getString("clockTime"),getBoolean("quietHours"),getString("revision"),getString("personId")) }
    /**
     * symptoms is read with optString and an empty default, so blobs without it still decode, but
     * any other missing key throws.
     */
    fun decodePeriod(id:String, json:String)=JSONObject(json).verify("PERIOD",id).run{ PeriodRecord(getString("id"),getString("startDate"),if(isNull("endDate"))null else getString("endDate"),getString("flow"),if(isNull("pain"))null else getInt("pain"),getString("notes"),getLong("updatedAt"),getString("personId"),optString("symptoms","")) }
    fun decodeEvent(id:String, json:String)=JSONObject(json).verify("REMINDER_EVENT",id).run{ ReminderEvent(getString("id"),getString("reminderId"),getString("occurrence"),getString("state"),getLong("atEpoch"),getString("personId")) }
}
