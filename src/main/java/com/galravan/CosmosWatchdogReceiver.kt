/*
 * Keeps MainActivity running through a self-rescheduling alarm. schedule sets a one-shot alarm 30
 * seconds ahead that fires this receiver. Each firing reads the stored persist flag and this app's
 * tasks, starts MainActivity when persistence is on and no task has it as its root, then calls
 * schedule again. BootReceiver starts this loop at boot in kiosk mode.
 */
package com.galravan

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class CosmosWatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("COSMOS", "WATCHDOG_FIRED")

        val persistEnabled = PersistManager.isEnabled(context)

        // Computed only for the log line below; the launch decision uses the activity check alone.
        val appRunning = isAppRunning(context)

        val activityRunning = isMainActivityRunning(context)

        Log.d("COSMOS", "WATCHDOG_PERSIST=$persistEnabled")
        Log.d("COSMOS", "WATCHDOG_APP_RUNNING=$appRunning")
        Log.d("COSMOS", "WATCHDOG_ACTIVITY_RUNNING=$activityRunning")

        if (persistEnabled && !activityRunning) {
            Log.d("COSMOS", "WATCHDOG_LAUNCHING_APP")

            try {
                val launchIntent =
                    Intent(context, MainActivity::class.java).apply {
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                    }

                context.startActivity(launchIntent)

                Log.d("COSMOS", "WATCHDOG_LAUNCH_SUCCESS")
            } catch (e: Exception) {
                Log.e("COSMOS", "WATCHDOG_LAUNCH_FAILED", e)
            }
        }

        // Rescheduled whether a launch happened, was skipped or failed, since each alarm fires
        // once.
        schedule(context)
    }

    private fun isAppRunning(context: Context): Boolean {
        val am =
            context.getSystemService(
                Context.ACTIVITY_SERVICE
            ) as ActivityManager

        return am.runningAppProcesses.any {
            it.processName == context.packageName
        }
    }

    private fun isMainActivityRunning(context: Context): Boolean {
        val am =
            context.getSystemService(
                Context.ACTIVITY_SERVICE
            ) as ActivityManager

        // A task counts only when MainActivity is its root activity, not merely somewhere in its
        // stack.
        return am.appTasks.any { task ->
            val base = task.taskInfo.baseIntent

            base.component?.className ==
                    MainActivity::class.java.name
        }
    }

    companion object {

        fun schedule(context: Context) {
            try {
                // Request code 999 with the same intent yields the same PendingIntent each time.
                // The new alarm therefore replaces any pending one instead of adding a second.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    999,
                    Intent(
                        context,
                        CosmosWatchdogReceiver::class.java
                    ),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                val am =
                    context.getSystemService(
                        Context.ALARM_SERVICE
                    ) as AlarmManager

                // Wall-clock milliseconds plus 30 000, matching RTC_WAKEUP, which also wakes the
                // device when the alarm fires.
                val trigger =
                    System.currentTimeMillis() + 30_000L

                am.set(
                    AlarmManager.RTC_WAKEUP,
                    trigger,
                    pendingIntent
                )

                Log.d("COSMOS", "WATCHDOG_SCHEDULED")
            } catch (e: Exception) {
                Log.e(
                    "COSMOS",
                    "WATCHDOG_SCHEDULE_FAILED",
                    e
                )
            }
        }
    }
}
