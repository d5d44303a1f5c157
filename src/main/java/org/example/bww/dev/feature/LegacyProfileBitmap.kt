/*
 * Loads the bitmap for the avatar held in current preferences from the view model's profile
 * photos, which returns null when it produces no bitmap.
 */
package org.example.bww.dev.feature

import android.graphics.Bitmap
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import org.example.bww.dev.core.data.UserPreferences

private class LegacyProfileBitmap(
    private val vm: WellbeingViewModel,
    private val prefs: State<UserPreferences>,
) {
    suspend operator fun invoke(scope: CoroutineScope): Bitmap? =
        vm.graph.profilePhotos.bitmap(prefs.value.avatar)
}

/** The same load for a preferences value the caller already holds. */
internal suspend fun loadAvatarBitmap(vm: WellbeingViewModel, prefs: UserPreferences): Bitmap? = vm.graph.profilePhotos.bitmap(prefs.avatar)
