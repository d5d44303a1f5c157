/*
 * One audit entry: which actor did what to a person's data, and when.
 */
package org.example.bww.dev.core.data

data class PersonAccessAuditRecord(
    val id: String,
    val personId: String,
    val actorId: String,
    val action: String,
    val occurredEpochMs: Long,
)
