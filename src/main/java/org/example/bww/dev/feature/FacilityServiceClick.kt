/*
 * Turns a callback that takes a facility id into a no-argument click handler bound to one
 * facility.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.data.DirectoryFacility

internal fun facilityServiceClick(service: (String) -> Unit, facility: DirectoryFacility): () -> Unit =
    { service(facility.id) }
