/*
 * One page of directory results: the rows of page (0-based), the total number of matches and,
 * from those, the number of pages of pageSize rows.
 */
package org.example.bww.dev.core.data

data class DirectoryPage(val items: List<DirectoryFacility>, val total: Int, val page: Int = 0, val pageSize: Int = 50) {
    val pages: Int get() = (total + pageSize - 1) / pageSize
}
