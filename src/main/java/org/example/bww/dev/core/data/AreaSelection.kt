/*
 * Holds division, district and child ids; blank means unset, and setting a level clears lower
 * ones.
 */
package org.example.bww.dev.core.data

data class AreaSelection(val division: String = "", val district: String = "", val child: String = "") {
    fun division(id: String) = AreaSelection(id)
    fun district(id: String) = copy(district = id, child = "")
}
