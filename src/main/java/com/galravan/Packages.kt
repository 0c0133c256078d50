/*
 * Wraps each of the three native modules in its own ReactPackage, so the React host builds every
 * module with the shared ReactApplicationContext and JavaScript finds it by the name the module
 * reports.
 */
package com.galravan

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

/** Each package registers one native module with the React host. */
class UpdaterPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(UpdaterModule(reactContext))
}

class AppLauncherPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(AppLauncherModule(reactContext))
}

class CosmosKioskPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(CosmosKioskModule(reactContext))
}
