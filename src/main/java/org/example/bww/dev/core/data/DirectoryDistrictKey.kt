/*
 * Identifies a district by its division and district names together.
 */
package org.example.bww.dev.core.data

data class DirectoryDistrictKey(val division: String, val district: String)
