/*
 * Wraps PersonRegistryDao, exposing the registry stream and the legacy owner row; enrolling or
 * switching persons always throws IllegalStateException.
 */
package org.example.bww.dev.core.data

import kotlinx.coroutines.flow.Flow

class PersonRegistryRepository(
    private val dao: PersonRegistryDao,
) {
    val records: Flow<List<PersonRegistryRecord>> = dao.observeRegistry()

    /**
     * Throws IllegalStateException when the legacy-self row is absent, instead of returning
     * another person.
     */
    suspend fun legacySelf(): PersonRegistryRecord =
        checkNotNull(dao.person(LEGACY_SELF_ID)) {
            "Legacy owner missing; do not infer ownership from another profile"
        }

    suspend fun enrollAssistedPerson(): Nothing {
        error("STEP03_SECURITY_GATE: verified consent and worker unlock not implemented")
    }

    suspend fun switchActivePerson(@Suppress("UNUSED_PARAMETER") personId: String): Nothing {
        error("STEP03_SECURITY_GATE: legacy health and reminder storage is not owner-scoped")
    }

    companion object {
        const val LEGACY_SELF_ID = "legacy-self"
    }
}
