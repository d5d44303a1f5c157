/*
 * A region identified by id, with a title and description, each a TextPair.
 */
package org.example.bww.dev.core.model

data class RegionContext(val id: String, val title: TextPair, val description: TextPair)
