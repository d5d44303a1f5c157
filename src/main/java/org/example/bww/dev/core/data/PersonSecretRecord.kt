/*
 * Encrypted value per person, record type and record id; the composite key allows one row for each
 * triple, and rows are removed when their persons row is deleted.
 */
package org.example.bww.dev.core.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

@Entity(
    tableName = "person_secrets",
    primaryKeys = ["personId", "recordType", "recordId"],
    foreignKeys = [ForeignKey(entity = PersonRegistryRecord::class, parentColumns = ["id"], childColumns = ["personId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("personId"), Index(value = ["personId", "recordType"])],
)
data class PersonSecretRecord(
    val personId: String,
    val recordType: String,
    val recordId: String,
    val ciphertext: String,
    val schemaVersion: Int,
    val updatedEpochMs: Long,
)
