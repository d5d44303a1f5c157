/*
 * Top-level delegate yields one shared preferences DataStore, named wellbeing_settings, for every
 * Context reading this property.
 */
package org.example.bww.dev.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.example.bww.dev.core.model.HealthProfile
import org.example.bww.dev.core.model.LifeStage
import org.example.bww.dev.core.model.ProfileRules

internal val Context.preferencesStore: DataStore<Preferences> by preferencesDataStore(name = "wellbeing_settings")

/*
 * Keeps app settings and a user profile for the UI. Plain display and onboarding flags live
 * directly in the DataStore. Profile fields are read and written through self. flow re-emits when
 * DataStore changes or when revision is bumped after a profile write, and every emission reloads
 * the profile. Plain flags are written with store.edit, and profile fields through change.
 */
class Preferences internal constructor(context: Context, private val self: EncryptedSelfProfileStore) {

    private val store = context.preferencesStore
    private val language = booleanPreferencesKey("bengali")
    private val onboarding = booleanPreferencesKey("onboarded")
    private val notifications = booleanPreferencesKey("notifications")
    private val screen = booleanPreferencesKey("screen")
    private val large = booleanPreferencesKey("large_text")
    private val theme = stringPreferencesKey("theme_mode")
    private val contrast = booleanPreferencesKey("contrast")

    // Bumped after each change to the encrypted profile so that flow re-reads it.
    private val revision = MutableStateFlow(0L)

    /**
     * Unset flags fall back to defaults here, with Bengali on and the rest off. A missing or
     * unrecognised theme becomes LIGHT, so a stored "dark" in lowercase yields LIGHT.
     */
    val flow: Flow<UserPreferences> =
        combine(store.data, revision) { data, _ -> data }.map { data ->
            val private = self.load(store)
            UserPreferences(
                bengali = data[language] ?: true,
                onboarded = data[onboarding] ?: false,
                stage = private.stage,
                areaId = private.areaId,
                notifications = data[notifications] ?: false,
                protectScreen = data[screen] ?: false,
                largeText = data[large] ?: false,
                highContrast = data[contrast] ?: false,
                sensitiveTopics = private.sensitiveTopics,
                displayName = private.displayName,
                avatar = private.avatar,
                health = private.health,
                dismissedPlans = private.dismissedPlans,
                adminDivision = private.division,
                adminDistrict = private.district,
                adminChild = private.child,
                themeMode = data[theme].takeIf { it in setOf("LIGHT", "DARK", "SYSTEM") } ?: "LIGHT",
                loaded = true,
            )
        }.catch {
            // Unreadable store: fall back to defaults, still loaded, and flag a security issue so
            // the shell shows its warning.
            emit(
                UserPreferences(
                    loaded = true,
                    securityIssue = true,
                ),
            )
        }

    /**
     * revision is bumped only after self.update returns, so if the update throws, no re-read is
     * triggered and the exception reaches the caller.
     */
    private suspend fun change(update: (SecureSelfProfile) -> SecureSelfProfile) {
        self.update(store, update)
        revision.value++
    }

    /**
     * Loads the profile and bumps revision so that collectors of flow receive a fresh emission.
     */
    suspend fun refreshLegacyMirror(): MirrorResult {
        self.load(store)
        revision.value++
        return MirrorResult.ENCRYPTED_COPY_VERIFIED
    }

    /**
     * Takes a single snapshot of the stored flag rather than observing it, and reads false when it
     * was never set.
     */
    suspend fun notificationsEnabled(): Boolean =
        store.data.first()[notifications] ?: false

    suspend fun setDisplayName(value: String) {
        val name = ProfileRules.normalizeName(value)
        change { it.copy(displayName = name) }
    }

    suspend fun setAvatar(value: String) = change { it.copy(avatar = value) }

    /**
     * Clears the stage and area fields and sets life stage to UNANSWERED, but keeps the name,
     * avatar, dismissed plans and other health fields.
     */
    suspend fun clearQuickProfile() =
        change {
            it.copy(
                stage = "",
                areaId = "",
                division = "",
                district = "",
                child = "",
                health = it.health.copy(lifeStage = LifeStage.UNANSWERED),
            )
        }

    /**
     * require rejects anything outside the three modes with IllegalArgumentException before any
     * write, so "light" in lowercase throws.
     */
    suspend fun setTheme(value: String) {
        require(value in setOf("LIGHT", "DARK", "SYSTEM"))
        store.edit { it[theme] = value }
    }

    suspend fun setLanguage(bengali: Boolean) {
        store.edit { it[language] = bengali }
    }

    suspend fun onboard() {
        store.edit { it[onboarding] = true }
    }

    /**
     * CAREGIVER and CHILD_CAREGIVER only set the caregiver flag and leave lifeStage as it was. Any
     * other value is mapped through HealthProfile.fromLegacy.
     */
    suspend fun setStage(value: String) = change {
        it.copy(
            stage = value,
            health = if (value in setOf("CAREGIVER", "CHILD_CAREGIVER")) it.health.copy(caregiver = true)
            else it.health.copy(lifeStage = HealthProfile.fromLegacy(value)),
        )
    }

    /**
     * Choosing a plain area id clears division, district and child, so stale administrative parts
     * do not outlive it.
     */
    suspend fun setArea(value: String) = change { it.copy(areaId = value, division = "", district = "", child = "") }

    suspend fun setAdministrativeArea(division: String, district: String, child: String, legacy: String) =
        change { it.copy(division = division, district = district, child = child, areaId = legacy) }

    suspend fun updateHealth(changeHealth: (HealthProfile) -> HealthProfile) =
        change {
            val next = changeHealth(it.health)
            // Each non-blank date is parsed first, so malformed text throws DateTimeParseException
            // before the range checks run. The due date may be at most one year past today, and
            // the postpartum date may not be in the future.
            listOf(next.clinicianDueDate, next.postpartumDate).filter(String::isNotBlank).forEach(LocalDate::parse)
            require(next.clinicianDueDate.isBlank() || LocalDate.parse(next.clinicianDueDate) <= LocalDate.now().plusYears(1))
            require(next.postpartumDate.isBlank() || LocalDate.parse(next.postpartumDate) <= LocalDate.now())
            // stage is rewritten only when the life stage actually changed, so an existing
            // caregiver stage survives other health edits.
            it.copy(health = next, stage = if (next.lifeStage != it.health.lifeStage) HealthProfile.legacy(next.lifeStage) else it.stage)
        }

    /**
     * Clears more than clearQuickProfile does, including the name, the whole health profile and
     * the dismissed plans. Avatar and sensitiveTopics are kept.
     */
    suspend fun resetHealthProfile() =
        change {
            it.copy(
                displayName = "",
                stage = "",
                areaId = "",
                division = "",
                district = "",
                child = "",
                health = HealthProfile(),
                dismissedPlans = emptySet(),
            )
        }

    /**
     * dismissedPlans is a set, so dismissing the same id twice changes nothing.
     */
    suspend fun dismissPlan(id: String) = change { it.copy(dismissedPlans = it.dismissedPlans + id) }

    suspend fun restorePlans() = change { it.copy(dismissedPlans = emptySet()) }

    /**
     * "sensitive" is stored in the profile through change, while the other keys go to the
     * DataStore. An unknown key throws IllegalStateException inside edit.
     */
    suspend fun setToggle(key: String, value: Boolean) {
        if (key == "sensitive") {
            change { it.copy(sensitiveTopics = value) }
            return
        }
        store.edit {
            when (key) {
                "notifications" -> it[notifications] = value
                "screen" -> it[screen] = value
                "large" -> it[large] = value
                "contrast" -> it[contrast] = value
                else -> error("Unknown preference key")
            }
        }
    }

    /**
     * The wipe runs before the bump, so the re-emission reads the wiped profile.
     */
    suspend fun reset() {
        self.wipe(store)
        revision.value++
    }
}
