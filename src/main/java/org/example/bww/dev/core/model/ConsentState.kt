/*
 * Four consent states shared by ConsentDecision and ConsentHistoryItem records.
 */
package org.example.bww.dev.core.model

enum class ConsentState { PENDING, GRANTED, REVOKED, EXPIRED }
