/*
 * One registry row per person: personCode is unique, status defaults to PENDING, and status and
 * createdEpochMs are indexed.
 */
package org.example.bww.dev.core.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "persons",
    indices = [
        Index("status"),
        Index("createdEpochMs"),
        Index(value = ["personCode"], unique = true),
    ],
)
data class PersonRegistryRecord(
    @PrimaryKey val id: String,
    val personCode: String,
    val createdEpochMs: Long,
    val provenance: String,
    val status: String = "PENDING",
)
