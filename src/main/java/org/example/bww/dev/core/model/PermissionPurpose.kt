/*
 * Purposes a caller names when asking PersonAccessPolicy for access.
 */
package org.example.bww.dev.core.model

enum class PermissionPurpose { PROFILE_VIEW, PROFILE_EDIT, PERIOD_VIEW, REMINDER_EDIT, EXPORT }
