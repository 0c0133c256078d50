/*
 * Robolectric tests that drive the native modules through js() the way JavaScript would, then
 * check the promise result, the lock task state, the device owner's lock task allowlist, the
 * activities started, and the COSMOS log. Shell commands the modules run leave their lines in the
 * file named by DEVICE_LOG, which is emptied before each test. Some tests open MainActivity first,
 * because several module paths behave differently with and without a current activity.
 */
package com.galravan

import android.app.ActivityManager
import android.app.ActivityManager.LOCK_TASK_MODE_LOCKED
import android.app.ActivityManager.LOCK_TASK_MODE_NONE
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/** The JavaScript side's jobs, called by module name through MainApplication's React host. */
@RunWith(RobolectricTestRunner::class)
class ModulesTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * DEVICE_LOG must be set in the environment: if it is missing, getenv gives null and File
     * construction throws, so no test in the class can run.
     */
    private val deviceLog = File(System.getenv("DEVICE_LOG"))
    /**
     * Test APKs are written to the log's own directory, so the paths passed to the installers name
     * real files.
     */
    private val target = deviceLog.parent

    private fun lockTaskState() = app.getSystemService(ActivityManager::class.java)!!.lockTaskModeState

    /**
     * Only the message text under the COSMOS tag is kept, in the order it was logged.
     */
    private fun cosmosLog() = ShadowLog.getLogsForTag("COSMOS").map { it.msg }

    /** The device log once it has lines lines: a process that the app does not wait for may still be writing. */
    private fun deviceLines(lines: Int): List<String> {
        // Polls up to 100 times at 50 ms, about five seconds in all, so commands the app started
        // without waiting can finish writing.
        repeat(100) {
            val read = if (deviceLog.exists()) deviceLog.readLines() else emptyList()
            if (read.size >= lines) return read
            Thread.sleep(50)
        }
        // A log that is still short is returned as it is, and this read throws if the file was
        // never created.
        return deviceLog.readLines()
    }

    @Before
    fun clearDeviceLog() {
        // Starting each test with no file means later reads see only that test's own commands; a
        // missing file is simply not deleted.
        deviceLog.delete()
    }

    @Test
    fun launcherOpensMainActivityWithTheThreeModulesReachable() {
        val activity = openMainActivity()
        val host = (app as MainApplication).reactHost
        // The keys are the names each module gives from getName, not its class names.
        assertEquals(setOf("Updater", "AppLauncher", "CosmosKiosk"), host.modules.keys)
        assertSame(activity, host.reactContext.currentActivity)
    }

    @Test
    fun persistModeIsOnByDefaultAndDisableStopsLockTaskOnlyWhenAsked() {
        // The persist flag is on by default, so MainActivity.onCreate applies persist mode and
        // starts lock task.
        openMainActivity()
        assertEquals("resolved true", js("CosmosKiosk.isEnabled"))
        assertEquals(LOCK_TASK_MODE_LOCKED, lockTaskState())
        // With false, stopLockTask is not called, so the task stays locked even though the flag is
        // now off.
        assertEquals("resolved true", js("CosmosKiosk.disable false"))
        assertEquals("resolved false", js("CosmosKiosk.isEnabled"))
        assertEquals(LOCK_TASK_MODE_LOCKED, lockTaskState())
        assertEquals("resolved true", js("CosmosKiosk.disable true"))
        assertEquals(LOCK_TASK_MODE_NONE, lockTaskState())
        // With the activity still current, enable locks the task again straight away.
        assertEquals("resolved true", js("CosmosKiosk.enable"))
        assertEquals("resolved true", js("CosmosKiosk.isEnabled"))
        assertEquals(LOCK_TASK_MODE_LOCKED, lockTaskState())
    }

    @Test
    fun enableAndDisableStoreTheFlagAndSettleWithNoActivityAttached() {
        // No activity is opened here, yet every call still resolves, and the flag is stored
        // regardless.
        assertEquals("resolved true", js("CosmosKiosk.disable true"))
        assertEquals("resolved false", js("CosmosKiosk.isEnabled"))
        assertEquals("resolved true", js("CosmosKiosk.enable"))
        assertEquals("resolved true", js("CosmosKiosk.isEnabled"))
    }

    @Test
    fun allowlistIsThisPackageForTheDeviceOwnerWhilePersistIsOnAndEmptyWhenOff() {
        // The app must be device owner before the activity opens, or it cannot set the lock task
        // allowlist.
        makeDeviceOwner()
        openMainActivity()
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        val admin = ComponentName(app, CosmosAdminReceiver::class.java)
        assertArrayEquals(arrayOf("com.galravan"), dpm.getLockTaskPackages(admin))
        js("CosmosKiosk.disable true")
        assertArrayEquals(emptyArray<String>(), dpm.getLockTaskPackages(admin))
    }

    @Test
    fun kioskFlagIsStoredAndReadBack() {
        // The kiosk flag is separate from the persist flag and starts out false.
        assertEquals("resolved false", js("CosmosKiosk.isKioskMode"))
        assertEquals("resolved true", js("CosmosKiosk.setKioskMode true"))
        assertEquals("resolved true", js("CosmosKiosk.isKioskMode"))
    }

    @Test
    fun launchStartsThePackagesLaunchIntentInANewTask() {
        openMainActivity()
        // Launching the app's own package resolves its launch intent, which names MainActivity.
        js("AppLauncher.launch com.galravan")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun launchFallsBackToMonkeyWithNoActivityOrNoLaunchIntent() {
        // Called before any activity exists, this takes the monkey fallback; the second call falls
        // back because the package has no launch intent.
        js("AppLauncher.launch com.galravan")
        openMainActivity()
        js("AppLauncher.launch com.example.none")
        // A set is compared because the two unawaited processes may write in either order.
        assertEquals(setOf("monkey -p com.galravan 1", "monkey -p com.example.none 1"), deviceLines(2).toSet())
    }

    @Test
    fun installViaSuHandsPmTheWholePathAndLogsItsResult() {
        // The apostrophe in the file name checks that pm receives the whole path as given.
        File(target, "it's.apk").writeText("apk")
        js("Updater.installViaSu $target/it's.apk")
        assertEquals(listOf("su", "pm install -r -d $target/it's.apk"), deviceLog.readLines())
        assertTrue(cosmosLog().containsAll(listOf("STDOUT:\nSuccess\nEXIT_CODE:0\n", "EXIT_CODE=0")))

        // A missing file makes pm fail with exit code 1, and that result is logged rather than
        // thrown.
        js("Updater.installViaSu $target/missing.apk")
        assertTrue(cosmosLog().contains("STDOUT:\nFailure [INSTALL_FAILED_INVALID_URI]\nEXIT_CODE:1\n"))
    }

    @Test
    fun installAsDeviceOwnerNeedsTheDeviceOwnerAndRejectsAMissingFile() {
        File(target, "app.apk").writeText("apk")
        // Without device ownership the promise is rejected before the file is used.
        assertEquals("rejected NOT_DEVICE_OWNER: App is not Device Owner", js("Updater.installAsDeviceOwner $target/app.apk"))
        makeDeviceOwner()
        assertEquals("resolved true", js("Updater.installAsDeviceOwner $target/app.apk"))
        assertTrue(cosmosLog().contains("PACKAGE_INSTALLER_COMMIT_SENT"))
        val installer = app.packageManager.packageInstaller
        // Marking the single session as succeeded is what makes the app start MainActivity.
        shadowOf(installer).setSessionSucceeds(installer.allSessions.single().sessionId)
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(app).nextStartedActivity.component)
        assertTrue(js("Updater.installAsDeviceOwner $target/missing.apk").startsWith("rejected INSTALL_FAILED: "))
    }

    @Test
    fun isDeviceOwnerFollowsTheDeviceOwner() {
        assertEquals("resolved false", js("Updater.isDeviceOwner"))
        makeDeviceOwner()
        assertEquals("resolved true", js("Updater.isDeviceOwner"))
    }

    @Test
    fun setTimeSetsTheClockInWholeSecondsThenTheHardwareClock() {
        // 90500 ms truncates to 90 whole seconds, then the hardware clock is written from the
        // system clock.
        js("Updater.setTime 90500")
        assertEquals(listOf("su", "date -s @90", "hwclock -w"), deviceLog.readLines())
    }

    @Test
    fun pingLogsAndCrashThrows() {
        // ping takes no promise, so js() reports that the call returned.
        assertEquals("returned", js("Updater.ping"))
        assertEquals(listOf("PING"), ShadowLog.getLogsForTag("Updater").map { it.msg })
        // js() catches the exception, and the module has already logged the message under COSMOS.
        assertEquals("threw java.lang.RuntimeException: MANUAL_CRASH_TRIGGERED", js("Updater.crash"))
        assertTrue(cosmosLog().contains("MANUAL_CRASH_TRIGGERED"))
    }
}
