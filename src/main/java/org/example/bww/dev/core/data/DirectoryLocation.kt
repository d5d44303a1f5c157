/*
 * Asks Android's LocationManager for one current fix after the location permission is granted.
 * The fix comes from the network provider when it is on, else from GPS; nothing is stored, and a
 * request that gets no answer within 30 seconds ends without a fix.
 */
package org.example.bww.dev.core.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class DirectoryLocation(context: Context) {
    private val app = context.applicationContext

    /** Whether either location permission has been granted. */
    fun permitted(): Boolean = listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        .any { ContextCompat.checkSelfPermission(app, it) == PackageManager.PERMISSION_GRANTED }

    fun hasPermission(): Boolean = permitted()

    /** One fix, or null without permission, without an enabled provider or without an answer. */
    suspend fun current(owner: LifecycleOwner?): Location? {
        if (!permitted()) return null
        val manager = app.getSystemService(LocationManager::class.java) ?: return null
        val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER).firstOrNull { manager.isProviderEnabled(it) } ?: return null
        return withTimeoutOrNull(30_000) {
            suspendCancellableCoroutine { continuation ->
                val cancel = CancellationSignal()
                continuation.invokeOnCancellation { cancel.cancel() }
                @Suppress("MissingPermission")
                LocationManagerCompat.getCurrentLocation(manager, provider, cancel, ContextCompat.getMainExecutor(app)) { continuation.resume(it) }
            }
        }
    }

    suspend fun once(): DirectoryFix? = current(null)?.let { DirectoryFix(DirectoryPoint(it.latitude, it.longitude), it.accuracy) }

    /** The point of one fix; throws when there is none. */
    suspend fun current(): DirectoryPoint = checkNotNull(once()) { "No location fix" }.point
}
