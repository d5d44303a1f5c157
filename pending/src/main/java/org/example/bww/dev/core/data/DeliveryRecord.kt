/*
 * Holds a lastDay string under an id that defaults to 1.
 */
package org.example.bww.dev.core.data

data class DeliveryRecord(val id: Int = 1, val lastDay: String)
