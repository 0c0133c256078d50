/*
 * Stand-in for React Native's Android host (com.facebook.react:react-android), whose runtime loads
 * native JNI libraries that cannot load on this JVM. It does the bridge's part and no more: it
 * creates the native modules from the package list and calls their @ReactMethods by name.
 */
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import java.lang.reflect.InvocationTargetException

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

interface ReactApplication {
    val reactHost: ReactHost
}

/** What autolinking generates from the app's node_modules; this build links no library. */
class PackageList(application: Application) {
    val packages = ArrayList<ReactPackage>()
}

object ReactNativeApplicationEntryPoint {
    /** React Native loads its native libraries here; this stand-in has none to load. */
    fun loadReactNative(context: Context) {}
}

class ReactHost(context: Context, packages: List<ReactPackage>) {

    val reactContext = ReactApplicationContext(context)

    val modules = packages.flatMap { it.createNativeModules(reactContext) }.associateBy { it.getName() }

    fun onHostResume(activity: Activity) {
        reactContext.currentActivity = activity
    }

    fun onHostDestroy(activity: Activity) {
        if (reactContext.currentActivity === activity) reactContext.currentActivity = null
    }

    /**
     * Calls module.method as JavaScript does, appending the promise where the method takes one, and
     * tells whether it did.
     */
    fun call(module: String, method: String, args: List<Any?>, promise: Promise): Boolean {
        val target = modules.getValue(module)
        val m = target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
        val takesPromise = m.parameterTypes.lastOrNull() == Promise::class.java
        try {
            m.invoke(target, *(if (takesPromise) args + promise else args).toTypedArray())
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        return takesPromise
    }
}

/** The activity that hosts React Native's root view, current for the modules while it lives. */
open class ReactActivity : Activity() {

    private val host get() = (application as ReactApplication).reactHost

    override fun onResume() {
        super.onResume()
        host.onHostResume(this)
    }

    override fun onDestroy() {
        host.onHostDestroy(this)
        super.onDestroy()
    }
}
