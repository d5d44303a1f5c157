/*
 * Holds one care instruction's id, with its titles and details in two language variants.
 */
package org.example.bww.dev.core.data

data class CareInstruction(val id: String, val titleBn: String, val titleEn: String, val detailBn: String, val detailEn: String)
