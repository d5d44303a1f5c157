/*
 * Converts symptom sets to and from comma-separated enum names; encode sorts the names so equal
 * sets always yield identical text.
 */
package org.example.bww.dev.core.model

object PeriodSymptomSet {
    private val all = PeriodSymptom.entries.map { it.name }.toSet()

    fun parse(serialized: String): Set<PeriodSymptom> = serialized
        .split(',')
        .filter(String::isNotBlank)
        .mapNotNull { raw -> PeriodSymptom.entries.firstOrNull { it.name == raw } }
        .toSet()

    fun encode(values: Set<PeriodSymptom>): String = values
        .map { it.name }
        .sorted()
        .joinToString(",")

    fun isValid(serialized: String): Boolean {
        if (serialized.length > 160) return false
        val tokens = serialized.split(',').filter { it.isNotBlank() }
        // Unlike parse, which silently drops unknown tokens, any unknown or repeated name makes
        // the whole string invalid.
        return tokens.size <= all.size &&
            tokens.distinct().size == tokens.size &&
            tokens.all { it in all }
    }
}
