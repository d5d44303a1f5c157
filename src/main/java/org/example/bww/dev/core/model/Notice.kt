/*
 * Immutable record of a bilingual notice with publication status, string timestamps and a version
 * defaulting to 1.
 */
package org.example.bww.dev.core.model

data class Notice(val id: String, val title: TextPair, val body: TextPair, val areaId: String?, val source: Source, val publishedAt: String, val expiresAt: String, val reviewer: String?, val status: Publication, val correctionOf: String?, val version: Int = 1)
