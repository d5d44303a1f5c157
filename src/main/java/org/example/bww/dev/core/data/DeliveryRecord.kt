/*
 * Holds a lastDay string under an id that defaults to 0, the single row LocalDao.delivery reads.
 */
package org.example.bww.dev.core.data

data class DeliveryRecord(val id: Int = 0, val lastDay: String)
