/*
 * Hands a phone number to the dialer and a web address to the browser or maps app. Nothing is
 * called or opened without the user's next step there. When no app can take the intent, the
 * fallback text is shown in a toast instead.
 */
package org.example.bww.dev.feature

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import org.example.bww.dev.core.model.SafetyRules

/** Opens the dialer with the number filled in (ACTION_DIAL needs no call permission). */
fun dial(activity: Activity, number: String?, fallback: String) {
    if (number.isNullOrBlank()) return Toast.makeText(activity, fallback, Toast.LENGTH_SHORT).show()
    open(activity, Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)), fallback)
}

/** Opens an https address; any other address is refused with the fallback text. */
fun sourceLink(activity: Activity, url: String, fallback: String) {
    if (!SafetyRules.safeSource(url)) return Toast.makeText(activity, fallback, Toast.LENGTH_SHORT).show()
    open(activity, Intent(Intent.ACTION_VIEW, Uri.parse(url)), fallback)
}

internal fun openDraftSource(activity: Activity?, source: DraftSource, error: String) {
    activity?.let { sourceLink(it, source.url, error) }
}

private fun open(activity: Activity, intent: Intent, fallback: String) {
    try {
        activity.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(activity, fallback, Toast.LENGTH_SHORT).show()
    }
}
