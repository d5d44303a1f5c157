/*
 * Holds one plan card; lower priority values sort earlier in PersonalPlan.
 */
package org.example.bww.dev.core.model

data class PlanCard(
    val id: String,
    val titleKey: String,
    val whyKey: String,
    val route: String,
    val priority: Int,
)
