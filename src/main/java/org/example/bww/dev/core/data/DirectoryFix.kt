package org.example.bww.dev.core.data

/** A location reading together with its accuracy in meters. */
data class DirectoryFix(val point: DirectoryPoint, val accuracyMeters: Float)
