/* Stand-in for React Native's bridge types that the native modules build on. */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

annotation class ReactMethod

interface NativeModule {
    fun getName(): String
}

/**
 * React Native's Promise has more reject overloads; this stub declares two.
 */
interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, throwable: Throwable?)
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    val currentActivity get() = reactApplicationContext.currentActivity
}
