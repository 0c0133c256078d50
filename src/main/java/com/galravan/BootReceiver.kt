/*
 * Reacts only to the boot-completed broadcast. When the stored kiosk flag is on, it refreshes the
 * lock-task policy, starts the watchdog alarm loop and opens MainActivity in a new task; otherwise
 * it only logs.
 */
package com.galravan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("COSMOS", "BOOT_RECEIVER action=${intent.action}")

        if (intent.action != Intent.ACTION_BOOT_COMPLETED) {
            return
        }

        Log.d("COSMOS", "BOOT_COMPLETED_RECEIVED")

        if (PersistManager.isKioskMode(context)) {

            Log.d("COSMOS", "KIOSK_MODE_ENABLED")

            PersistManager.apply(context)

            CosmosWatchdogReceiver.schedule(context)

            val mainIntent = Intent(context, MainActivity::class.java)
                .apply {
                    // A receiver context has no task to join, so starting an activity from it
                    // needs NEW_TASK.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

            context.startActivity(mainIntent)

            Log.d("COSMOS", "MAIN_ACTIVITY_LAUNCH_SENT")

        } else {
            Log.d("COSMOS", "KIOSK_MODE_DISABLED")
        }
    }
}
