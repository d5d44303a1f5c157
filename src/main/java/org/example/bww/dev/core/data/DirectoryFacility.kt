/*
 * Carries one facility's directory record and works out a display name for either language.
 */
package org.example.bww.dev.core.data

/**
 * Only distanceKm has a default (null), so every other field must be given whenever a record is
 * built.
 */
data class DirectoryFacility(
    val id: String,
    val sourceId: String,
    val name: String,
    val nameBn: String,
    val nameEn: String,
    val division: String,
    val district: String,
    val districtBn: String,
    val upazila: String,
    val address: String,
    val addressKind: String,
    val category: String,
    val type: String,
    val point: DirectoryPoint?,
    val coordinateKind: String,
    val phone: String?,
    val email: String?,
    val verification: String,
    val verifiedAt: String?,
    val maternity: String,
    val emergency: String,
    val snapshot: String?,
    val importedAt: String,
    val url: String,
    val speciality: String,
    val flags: String,
    val collection: String,
    val distanceKm: Double? = null,
) {
    fun label(bn: Boolean): String {
        // Prefers the language-specific name and falls back to name when it is blank, e.g. blank
        // nameEn with name "Clinic" gives "Clinic".
        val value = if (bn) nameBn.ifBlank { name } else nameEn.ifBlank { name }
        // If both are blank, a fixed text for the chosen language is returned, so the label is
        // never blank.
        return value.ifBlank { if (bn) "\u09a8\u09be\u09ae \u09a6\u09c7\u0993\u09df\u09be \u09a8\u09c7\u0987" else "Unnamed facility" }
    }
}
