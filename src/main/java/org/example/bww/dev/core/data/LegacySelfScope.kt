/*
 * Holds the fixed legacy-self id and rejects every other id with IllegalArgumentException.
 */
package org.example.bww.dev.core.data

object LegacySelfScope { const val ID = "legacy-self"; fun requireLegacy(id: String) { require(id == ID) { "Unverified profile switching is disabled" } } }
