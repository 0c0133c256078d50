package com.galravan

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CosmosKioskModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "CosmosKiosk"

    @ReactMethod
    fun isEnabled(promise: Promise) {
        promise.resolve(PersistManager.isEnabled(reactContext))
    }

    @ReactMethod
    fun isKioskMode(promise: Promise) {
        promise.resolve(PersistManager.isKioskMode(reactContext))
    }

    @ReactMethod
    fun setKioskMode(enabled: Boolean, promise: Promise) {
        // BootReceiver reads the stored flag at the next boot.
        PersistManager.setKioskMode(reactContext, enabled)
        promise.resolve(true)
    }

    @ReactMethod
    fun enable(promise: Promise) {
        // The preference is written before the UI thread call, so it persists even when no
        // activity is attached.
        PersistManager.setEnabled(reactContext, true)

        // The promise resolves inside this callback, after the MainActivity switch has run on the
        // UI thread. With no activity attached it resolves at once, and MainActivity switches on
        // when it next opens.
        currentActivity?.runOnUiThread {
            (currentActivity as? MainActivity)?.enablePersistMode()

            promise.resolve(true)
        } ?: promise.resolve(true)
    }

    @ReactMethod
    fun disable(stopLockTaskImmediately: Boolean, promise: Promise) {
        // stopLockTaskImmediately is passed through to MainActivity unchanged.
        PersistManager.setEnabled(reactContext, false)

        currentActivity?.runOnUiThread {
            (currentActivity as? MainActivity)?.disablePersistMode(
                stopLockTaskImmediately
            )

            promise.resolve(true)
        } ?: promise.resolve(true)
    }
}
