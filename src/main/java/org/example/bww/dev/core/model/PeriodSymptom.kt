/*
 * Enumerates period symptoms, each carrying a Bangla label in bn and an English label in en.
 */
package org.example.bww.dev.core.model

enum class PeriodSymptom(val bn: String, val en: String) {
    CRAMPS("পেটে ব্যথা", "Cramps"),
    HEADACHE("মাথাব্যথা", "Headache"),
    TIREDNESS("ক্লান্তি", "Tiredness"),
    MOOD_CHANGE("মনের পরিবর্তন", "Mood change"),
    BLOATING("পেট ফাঁপা", "Bloating"),
    NAUSEA("বমিভাব", "Nausea"),
}
