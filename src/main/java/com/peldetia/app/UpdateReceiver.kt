/*
 * Handles broadcasts for the update check. A boot broadcast only reschedules it through
 * UpdateNotifier.schedule. Every other action runs one UpdateNotifier.checkAndNotify on a
 * background thread, with settings built from the "peldetia_app" preferences and a "force" extra that
 * defaults to false.
 */
package com.peldetia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.peldetia.app.screens.settings.PeldetiaSettings

/**
 * Two jobs:
 *
 *  1. After a reboot, reschedule the update check.
 *
 *  2. For any other action, run the update check. goAsync + a plain Thread keeps the work off the
 *     main thread while the broadcast stays alive until the check is done.
 */
class UpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> UpdateNotifier.schedule(context)
            else -> {
                // goAsync has to be called inside onReceive, before it returns; the PendingResult
                // keeps the broadcast alive until finish is called.
                val result = goAsync()
                val app = context.applicationContext
                Thread {
                    try {
                        UpdateNotifier.checkAndNotify(
                            app,
                            PeldetiaSettings(app.getSharedPreferences("peldetia_app", Context.MODE_PRIVATE)),
                            force = intent.getBooleanExtra("force", false),
                        )
                    } finally {
                        // This sits in finally so the broadcast is released even when the check
                        // throws.
                        result.finish()
                    }
                }.start()
            }
        }
    }
}
