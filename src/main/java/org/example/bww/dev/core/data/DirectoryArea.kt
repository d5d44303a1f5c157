/*
 * Holds one administrative area: division, district, district Bengali name and upazila.
 */
package org.example.bww.dev.core.data

data class DirectoryArea(val division: String, val district: String, val districtBn: String, val upazila: String)
