/*
 * Pairs a checklist key with whether that item is checked.
 */
package org.example.bww.dev.core.data

data class ChecklistRecord(val key: String, val checked: Boolean)
