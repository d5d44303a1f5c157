/*
 * Reads area entries from a bundled JSON asset once, at construction, and checks that ids are
 * unique and that parent links fit the levels. Later calls then validate or repair a division,
 * district and upazila-or-thana selection against those entries. restore builds a selection from
 * saved preferences, and safeChain keeps its longest valid prefix.
 */
package org.example.bww.dev.core.data

import android.content.Context
import org.json.JSONObject

class AdministrativeAreaRepository(context: Context) {
    val entries: List<AdministrativeArea>

    init {
        val json = context.assets.open("administrative_areas_v2.json").bufferedReader().use { it.readText() }
        val array = JSONObject(json).getJSONArray("entries")
        entries = List(array.length()) { index ->
            val item = array.getJSONObject(index)
            val aliases = item.getJSONArray("aliases")
            AdministrativeArea(
                id = item.getString("id"),
                parent = item.getString("parent"),
                level = item.getString("level"),
                bn = item.getString("bn"),
                en = item.getString("en"),
                aliases = List(aliases.length()) { aliasIndex -> aliases.getString(aliasIndex) },
                source = item.getString("source"),
                legacyId = item.optString("legacy_id"),
                directoryLabel = item.optString("directory_label")
            )
        }
        // Duplicate ids make construction throw, so find's first match is the only match.
        require(entries.map { it.id }.distinct().size == entries.size)
        entries.forEach { entry ->
            if (entry.parent.isBlank()) return@forEach
            // Non-root entries need a district-under-division or upazila/thana-under-district
            // parent; a missing or wrong-level parent throws.
            require(
                entries.any { parent ->
                    parent.id == entry.parent &&
                        (entry.level == "district" && parent.level == "division" ||
                            entry.level in setOf("upazila", "thana") && parent.level == "district")
                }
            )
        }
    }

    fun find(id: String): AdministrativeArea? = entries.firstOrNull { it.id == id }
    fun children(parent: String): List<AdministrativeArea> = entries.filter { it.parent == parent }

    fun valid(s: AreaSelection): Boolean {
        val division = find(s.division)
        return division?.level == "division" &&
            (s.district.isBlank() || find(s.district)?.let { it.level == "district" && it.parent == s.division } == true) &&
            (s.child.isBlank() || s.district.isNotBlank() && find(s.child)?.let {
                it.parent == s.district && it.level in setOf("upazila", "thana")
            } == true)
    }

    fun safeChain(s: AreaSelection): AreaSelection {
        // Cuts at the first broken link: a valid division and district with a child from another
        // district yields (division, district, "").
        val division = find(s.division)?.takeIf { it.level == "division" } ?: return AreaSelection()
        val district = find(s.district)?.takeIf { it.level == "district" && it.parent == division.id }
            ?: return AreaSelection(division.id)
        val child = find(s.child)?.takeIf {
            it.parent == district.id && it.level in setOf("upazila", "thana")
        }
        return child?.let { AreaSelection(division.id, district.id, it.id) } ?: AreaSelection(division.id, district.id)
    }

    fun restore(p: UserPreferences): AreaSelection =
        if (p.adminDivision.isNotBlank()) {
            safeChain(AreaSelection(p.adminDivision, p.adminDistrict, p.adminChild))
        } else {
            // A single stored areaId is matched against legacyId. Its parent is taken as the
            // district, and that district's parent as the division.
            val legacy = entries.firstOrNull { it.legacyId == p.areaId && p.areaId.isNotBlank() } ?: return AreaSelection()
            val district = find(legacy.parent) ?: return AreaSelection()
            safeChain(AreaSelection(district.parent, district.id, legacy.id))
        }

    /**
     * Returns true when the saved area data cannot be restored unchanged to a valid selection.
     */
    fun originalSelectionNeedsReview(p: UserPreferences): Boolean {
        if (p.adminDivision.isNotBlank()) {
            val original = AreaSelection(p.adminDivision, p.adminDistrict, p.adminChild)
            val restored = restore(p)
            // Any level dropped by safeChain means the selection needs review.
            return original != restored
        }
        // Legacy data needs review only when a non-blank areaId restores to nothing.
        return p.areaId.isNotBlank() && restore(p) == AreaSelection()
    }
}
