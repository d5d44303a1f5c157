/*
 * Maps values to what the screens show: dates and times in the chosen language, and the string
 * and picture resources of tracks, stages and journeys. Each helper has the form its callers use,
 * a plain function, an extension, or both.
 */
package org.example.bww.dev.feature

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.example.bww.dev.R
import org.example.bww.dev.core.model.JourneyKey
import org.example.bww.dev.core.model.Stage
import org.example.bww.dev.core.model.Track

private fun locale(bengali: Boolean): Locale = Locale.forLanguageTag(if (bengali) "bn-BD" else "en-GB")

fun formatLocal(value: LocalDateTime, bengali: Boolean): String =
    value.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(locale(bengali)))

@JvmName("formatLocalExtension")
fun LocalDateTime.formatLocal(bengali: Boolean): String = formatLocal(this, bengali)

fun shortDate(value: LocalDate, bengali: Boolean): String =
    value.format(DateTimeFormatter.ofPattern("d MMM", locale(bengali)))

@StringRes
fun trackName(track: Track): Int = when (track) {
    Track.GROWING -> R.string.track_growing
    Track.PREGNANCY -> R.string.track_pregnancy
    Track.NEWBORN -> R.string.track_newborn
    Track.NUTRITION -> R.string.track_nutrition
    Track.WASH -> R.string.track_wash
    Track.SAFETY -> R.string.track_safety
}

@StringRes
@JvmName("trackNameExtension")
fun Track.trackName(): Int = trackName(this)

@DrawableRes
fun illustration(track: Track): Int = when (track) {
    Track.GROWING -> R.drawable.ill_growing
    Track.PREGNANCY -> R.drawable.ill_pregnancy
    Track.NEWBORN -> R.drawable.ill_newborn
    Track.NUTRITION -> R.drawable.ill_nutrition
    Track.WASH -> R.drawable.ill_wash
    Track.SAFETY -> R.drawable.ill_safety
}

@DrawableRes
@JvmName("illustrationExtension")
fun Track.illustration(): Int = illustration(this)

@StringRes
fun stageName(stage: Stage): Int = when (stage) {
    Stage.CHILD_CAREGIVER -> R.string.stage_child
    Stage.EARLY_ADOLESCENCE -> R.string.stage_early
    Stage.LATER_ADOLESCENCE -> R.string.stage_later
    Stage.YOUNG_ADULT -> R.string.stage_young
    Stage.PREGNANCY -> R.string.stage_pregnancy
    Stage.POSTPARTUM -> R.string.stage_postpartum
    Stage.CAREGIVER -> R.string.stage_caregiver
    Stage.MIDLIFE -> R.string.stage_midlife
}

@StringRes
@JvmName("stageNameExtension")
fun Stage.stageName(): Int = stageName(this)

/** Three journey steps for the stage; any other stage, or none, gets the general steps. */
fun journeyLabels(stage: Stage?): List<Int> = when (stage) {
    Stage.EARLY_ADOLESCENCE, Stage.LATER_ADOLESCENCE -> listOf(R.string.journey_puberty1, R.string.journey_puberty2, R.string.journey_puberty3)
    Stage.PREGNANCY -> listOf(R.string.journey_pregnancy1, R.string.journey_pregnancy2, R.string.journey_pregnancy3)
    Stage.POSTPARTUM -> listOf(R.string.journey_postpartum1, R.string.journey_postpartum2, R.string.journey_postpartum3)
    else -> listOf(R.string.journey_step1, R.string.journey_step2, R.string.journey_step3)
}

@DrawableRes
fun journeyArtwork(key: JourneyKey): Int = when (key) {
    JourneyKey.EVERYDAY -> R.drawable.ms_scene_mindfulness
    JourneyKey.ADOLESCENCE -> R.drawable.ms_scene_adolescence
    JourneyKey.PRECONCEPTION -> R.drawable.ms_scene_doctor_consult
    JourneyKey.PREGNANCY -> R.drawable.ms_scene_pregnancy
    JourneyKey.POSTPARTUM -> R.drawable.ms_scene_postpartum
    JourneyKey.BREASTFEEDING -> R.drawable.ms_scene_breastfeeding
    JourneyKey.PERIMENOPAUSE, JourneyKey.MENOPAUSE -> R.drawable.ms_scene_menopause
    JourneyKey.CAREGIVER -> R.drawable.ms_scene_community
}

/** Whether the system lets this app post notifications; reminders are inexact, so no alarm check. */
@Composable
fun notificationAvailable(): Boolean = notificationAvailable(LocalContext.current)

fun notificationAvailable(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()
