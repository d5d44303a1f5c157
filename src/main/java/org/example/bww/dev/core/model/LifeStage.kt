/*
 * Fixed set of life stage values, including unanswered, unsure and private answers.
 */
package org.example.bww.dev.core.model

enum class LifeStage { UNANSWERED, GENERAL, ADOLESCENT, PLANNING, PREGNANT, POSTPARTUM, PERIMENOPAUSE, MENOPAUSE, UNSURE, PRIVATE }
