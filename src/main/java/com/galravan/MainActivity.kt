package com.galravan

import android.os.Bundle
import com.facebook.react.ReactActivity

/**
 * The app's only screen. In persist mode it is pinned with lock task, so the kiosk cannot be left.
 */
class MainActivity : ReactActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Persist mode survives restarts: the boot receiver and the watchdog open the activity
        // straight into it.
        if (PersistManager.isEnabled(this)) {
            enablePersistMode()
        }
    }

    fun enablePersistMode() {
        PersistManager.apply(this)
        startLockTask()
    }

    fun disablePersistMode(stopLockTaskImmediately: Boolean) {
        // The allowlist is cleared either way. Without stopLockTaskImmediately the lock ends when
        // the activity next starts, since persist mode is then off.
        PersistManager.apply(this)

        if (stopLockTaskImmediately) {
            stopLockTask()
        }
    }
}
