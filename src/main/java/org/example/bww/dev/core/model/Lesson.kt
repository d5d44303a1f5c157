/*
 * Holds one lesson as an immutable value carrying its paired text, audio, sources, review details
 * and several status flags.
 */
package org.example.bww.dev.core.model

/**
 * As a data class, equality and copy() cover every field, so two lessons differing only in a flag
 * such as expired compare unequal.
 */
data class Lesson(
    val id: String,
    val slug: String,
    val version: Int,
    val track: Track,
    val domain: String,
    val stages: List<Stage>,
    val regionTags: List<String>,
    val title: TextPair,
    val body: TextPair,
    val checklist: List<TextPair>,
    val illustration: String,
    val alt: TextPair,
    val audioBn: String?,
    val audioEn: String?,
    val audioReviewed: Boolean,
    val sources: List<Source>,
    val owner: String,
    val reviewer: String?,
    val reviewedAt: String?,
    val nextReviewAt: String?,
    val status: Publication,
    val clinical: Boolean,
    val demo: Boolean,
    val withdrawn: Boolean,
    val expired: Boolean,
)
