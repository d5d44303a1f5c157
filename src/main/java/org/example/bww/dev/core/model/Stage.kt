/*
 * Fixed set of life stages, with declaration order setting each constant's ordinal.
 */
package org.example.bww.dev.core.model

enum class Stage {
    CHILD_CAREGIVER, EARLY_ADOLESCENCE, LATER_ADOLESCENCE,
    YOUNG_ADULT, PREGNANCY, POSTPARTUM, CAREGIVER, MIDLIFE
}
