/*
 * Age ranges, plus separate choices for unanswered and private answers.
 */
package org.example.bww.dev.core.model

enum class AgeBand { UNANSWERED, UNDER_18, AGE_18_24, AGE_25_34, AGE_35_44, AGE_45_54, AGE_55_PLUS, PRIVATE }
