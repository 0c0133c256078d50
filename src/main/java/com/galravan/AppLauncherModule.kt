/*
 * Lets JavaScript open another installed app by package name. It asks the current activity's
 * package manager for that package's launch intent and starts it in a new task. With no activity
 * or no launch intent, it runs monkey through a shell instead. Exceptions are only logged, so the
 * caller never learns whether the launch worked.
 */
package com.galravan

import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AppLauncherModule(
    reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "AppLauncher"

    @ReactMethod
    fun launch(packageName: String) {
        try {
            val activity = reactApplicationContext.currentActivity

            if (activity != null) {
                val pm = activity.packageManager
                val intent = pm.getLaunchIntentForPackage(packageName)

                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)

                    Log.d("AppLauncher", "LAUNCHED $packageName")
                    // Returning here keeps the monkey path below from also running after a
                    // successful start.
                    return
                }
            }

            // Package name is passed as a positional shell argument, never spliced into the script
            Runtime.getRuntime().exec(
                arrayOf("sh", "-c", "monkey -p \"\$1\" 1", "sh", packageName)
            )

            Log.d("AppLauncher", "LAUNCHED_VIA_MONKEY $packageName")

        } catch (e: Exception) {
            Log.e("AppLauncher", "LAUNCH_FAILED", e)
        }
    }
}
