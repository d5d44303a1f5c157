/*
 * Matches a directory district to exactly one known division-and-district key.
 */
package org.example.bww.dev.core.data

object RuralDirectoryCrosswalk {
    fun exactDistrict(division: String, directoryDistrict: String, candidates: Collection<DirectoryDistrictKey>): DirectoryDistrictKey? {
        if (division.isBlank() || directoryDistrict.isBlank()) return null
        // The match ignores case and merges duplicates, but zero or several distinct matches
        // return null.
        return candidates.filter { it.division.equals(division, true) && it.district.equals(directoryDistrict, true) }.distinct().singleOrNull()
    }
}
