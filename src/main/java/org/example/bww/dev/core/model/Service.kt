/*
 * Immutable record of one listed service, holding bilingual text fields, its source, a
 * verification time and optional coordinates, which default to null.
 */
package org.example.bww.dev.core.model

data class Service(
    val id: String,
    val name: TextPair,
    val category: String,
    val areaId: String?,
    val number: String,
    val capabilities: TextPair,
    val source: Source,
    val verifiedAt: String,
    val access: TextPair,
    val fees: TextPair,
    val emergency: Boolean,
    val coordinates: Pair<Double, Double>? = null
)
