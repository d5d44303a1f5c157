/*
 * Room entity holding one encrypted JSON profile per person; its row is deleted with the parent
 * persons row through the cascading foreign key.
 */
package org.example.bww.dev.core.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "person_private_profiles",
    foreignKeys = [ForeignKey(entity = PersonRegistryRecord::class, parentColumns = ["id"], childColumns = ["personId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["schemaVersion"])],
)
data class PersonPrivateProfileRecord(
    @PrimaryKey val personId: String,
    val encryptedJson: String,
    // 2 = legacy mirror, 3 = primary profile.
    val schemaVersion: Int,
    val updatedEpochMs: Long,
)
