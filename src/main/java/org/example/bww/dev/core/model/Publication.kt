/*
 * Six publication states, from DRAFT through review to withdrawal or expiry.
 */
package org.example.bww.dev.core.model

enum class Publication { DRAFT, PENDING_REVIEW, APPROVED, PUBLISHED, WITHDRAWN, EXPIRED }
