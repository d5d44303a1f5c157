/*
 * Builds a Google Maps URL for a facility: a directions link to its coordinates when it has them,
 * or else a text search built from its names and locality.
 */
package org.example.bww.dev.core.data

import android.net.Uri

/** Builds Google Maps links for directory facilities. */
object DirectoryLinks {

    /**
     * A Google Maps directions URL to [f]: to its coordinates when we have
     * them, else a name/address search for Maps to resolve.
     */
    fun maps(f: DirectoryFacility): String {
        // Returning here means the search below runs only when the facility has no coordinates.
        f.point?.let { p ->
            return Uri.parse("https://www.google.com/maps/dir/").buildUpon()
                .appendQueryParameter("api", "1")
                .appendQueryParameter("destination", "${p.latitude},${p.longitude}")
                .build().toString()
        }
        // Blank parts are dropped, so name "X", blank upazila and district "Y" give "X, Y,
        // Bangladesh"; nameBn is used only when name is blank.
        val query = listOf(f.name.ifBlank { f.nameBn }, f.upazila, f.district, "Bangladesh")
            .filter { it.isNotBlank() }
            .joinToString(", ")
        // The search query is cut to 450 characters before it is encoded.
        return Uri.parse("https://www.google.com/maps/search/").buildUpon()
            .appendQueryParameter("api", "1")
            .appendQueryParameter("query", query.take(450))
            .build().toString()
    }
}
