/*
 * Application entry point that lazily builds the React host. It uses the autolinked package list
 * plus UpdaterPackage, AppLauncherPackage and CosmosKioskPackage, and loads React Native in
 * onCreate.
 */
package com.galravan

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

    /**
     * Built on first access rather than in onCreate.
     */
    override val reactHost: ReactHost by lazy {
        val packages = PackageList(this).packages.apply {
            add(UpdaterPackage())
            add(AppLauncherPackage())
            add(CosmosKioskPackage())
        }
        getDefaultReactHost(
            context = applicationContext,
            packageList = packages
        )
    }

    override fun onCreate() {
        super.onCreate()

        loadReactNative(this)
    }
}
