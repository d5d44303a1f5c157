/*
 * Re-arms every reminder after boot, a clock or time zone change, or an app update, and ignores
 * any other action.
 */
package org.example.bww.dev.core.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.example.bww.dev.WellbeingApp

class RescheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
        )) return
        // goAsync keeps the broadcast alive while rescheduleAll runs on IO, and finish in finally
        // releases it even if rescheduling throws.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try { (context.applicationContext as WellbeingApp).graph.scheduler.rescheduleAll() }
            finally { pending.finish() }
        }
    }
}
