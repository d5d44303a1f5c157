/*
 * A point on the map in decimal degrees.
 */
package org.example.bww.dev.core.data

data class DirectoryPoint(val latitude: Double, val longitude: Double)
