/*
 * A point on the map in decimal degrees; a latitude outside -90..90 or a longitude outside
 * -180..180 is refused.
 */
package org.example.bww.dev.core.data

data class DirectoryPoint(val latitude: Double, val longitude: Double) {
    init {
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0) { "Coordinate out of range" }
    }
}
