package org.example.bww.dev.core.data

/** Search + filter for the directory screen. Blank fields mean "no constraint". */
data class DirectoryFilter(
    val query: String = "",
    val division: String = "",
    val district: String = "",
    val upazila: String = "",
    val category: String = "direct",
    /** Only NGOs with ancillary services. */
    val ancillary: Boolean = false,
    /** Narrow to one ancillary service type. */
    val type: String = "",
    /** Reference point for distance ordering; null when there is none. */
    val origin: DirectoryPoint? = null,
    /** Search radius in km around [origin]. */
    val radiusKm: Double = 25.0,
    /** Page index for "Load more" (0-based). */
    val page: Int = 0,
)
