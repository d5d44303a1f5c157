package org.example.bww.dev.core.data

import org.example.bww.dev.core.model.HealthProfile

/** The user's settings. */
data class UserPreferences(
    val bengali: Boolean = true,
    val onboarded: Boolean = false,
    val stage: String = "",
    val areaId: String = "",
    val notifications: Boolean = false,
    val protectScreen: Boolean = false,
    val largeText: Boolean = false,
    val highContrast: Boolean = false,
    val sensitiveTopics: Boolean = false,
    val loaded: Boolean = false,
    val displayName: String = "",
    val avatar: String = "",
    /** The health profile + the plans the user has dismissed. */
    val health: HealthProfile = HealthProfile(),
    val dismissedPlans: Set<String> = emptySet(),
    /** Admin region (Division > District > child); empty when unset. */
    val adminDivision: String = "",
    val adminDistrict: String = "",
    val adminChild: String = "",
    val securityIssue: Boolean = false,
    val themeMode: String = "LIGHT"
)
