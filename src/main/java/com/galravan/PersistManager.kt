/*
 * Stores two boolean flags in the private "cosmos" preferences file and, when the app is device
 * owner, turns the persist flag into the lock task allowlist. Changing the flag with setEnabled
 * has no effect on the device until apply is called afterwards. The kiosk flag is only stored and
 * read here.
 */
package com.galravan

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

object PersistManager {

    private const val PREFS = "cosmos"

    private const val KEY_PERSIST = "persist_mode"

    private const val KEY_KIOSK = "kiosk_mode"

    fun isKioskMode(context: Context): Boolean {
        // Off until something writes true.
        return context.getSharedPreferences(
            PREFS,
            Context.MODE_PRIVATE
        ).getBoolean(KEY_KIOSK, false)
    }

    fun setKioskMode(context: Context, enabled: Boolean) {

        context.getSharedPreferences(
            PREFS,
            Context.MODE_PRIVATE
        ).edit()
            .putBoolean(KEY_KIOSK, enabled)
            .apply()
    }

    /**
     * Defaults to true, so a fresh install puts this package on the allowlist at the first apply.
     */
    fun isEnabled(context: Context): Boolean {

        return context.getSharedPreferences(
            PREFS,
            Context.MODE_PRIVATE
        ).getBoolean(KEY_PERSIST, true)
    }

    fun setEnabled(context: Context, enabled: Boolean) {

        context.getSharedPreferences(
            PREFS,
            Context.MODE_PRIVATE
        ).edit()
            .putBoolean(KEY_PERSIST, enabled)
            .apply()
    }

    fun apply(context: Context) {

        val dpm =
            context.getSystemService(
                Context.DEVICE_POLICY_SERVICE
            ) as DevicePolicyManager

        val admin =
            ComponentName(
                context,
                CosmosAdminReceiver::class.java
            )

        // Without device owner status, setLockTaskPackages throws SecurityException, so apply
        // quietly does nothing instead.
        if (!dpm.isDeviceOwnerApp(
                context.packageName
            )
        ) {
            return
        }

        if (isEnabled(context)) {

            // Replaces any earlier allowlist with just this package.
            dpm.setLockTaskPackages(
                admin,
                arrayOf(
                    context.packageName
                )
            )
        } else {

            // An empty array leaves no package allowed to enter lock task mode.
            dpm.setLockTaskPackages(
                admin,
                emptyArray()
            )
        }
    }
}
