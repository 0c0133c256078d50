package com.galravan

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Looper
import com.facebook.react.bridge.Promise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the JavaScript side: calls "Module.method arg…" through MainApplication's React host, as
 * NativeModules.Module.method(arg…) does, and tells what came back. true and false are booleans,
 * numbers are doubles as in JavaScript, anything else a string.
 */
fun js(line: String): String {
    val words = line.trim().split(Regex("\\s+"))
    val (module, method) = words[0].split(".")
    val args = words.drop(1).map { it.toBooleanStrictOrNull() ?: it.toDoubleOrNull() ?: it }
    var result = ""
    val promise = object : Promise {
        override fun resolve(value: Any?) { result = "resolved $value" }
        override fun reject(code: String, message: String?) { result = "rejected $code: $message" }
        override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message)
    }
    try {
        val host = (RuntimeEnvironment.getApplication() as MainApplication).reactHost
        val takesPromise = host.call(module, method, args, promise)
        shadowOf(Looper.getMainLooper()).idle()
        return result.ifEmpty { if (takesPromise) "pending" else "returned" }
    } catch (e: Throwable) {
        return "threw $e"
    }
}

/** Opens MainActivity as the launcher does. */
fun openMainActivity(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
}

/** Makes CosmosAdminReceiver the device owner, as `dpm set-device-owner` does on a kiosk device. */
fun makeDeviceOwner() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(DevicePolicyManager::class.java))
        .setDeviceOwner(ComponentName(app, CosmosAdminReceiver::class.java))
}
