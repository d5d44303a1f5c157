/*
 * Conditions a HealthProfile records answers for in its conditions map.
 */
package org.example.bww.dev.core.model

enum class KnownCondition { DIABETES, THYROID, HYPERTENSION, ASTHMA, COPD, ANEMIA, PCOS }
