/*
 * Roles an AccessContext actor can hold, from SELF to GOVERNMENT.
 */
package org.example.bww.dev.core.model

enum class ClientRole { SELF, HEALTH_WORKER, NGO, GOVERNMENT }
