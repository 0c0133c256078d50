/*
 * Robolectric tests that send system broadcasts and watchdog alarms, then idle the main looper so
 * the manifest's receivers run. They check what the receivers leave behind: the lock task
 * allowlist, the single scheduled watchdog alarm, and the intent that started MainActivity. Module
 * state such as the kiosk and persist flags is set first through js().
 */
package com.galravan

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.util.ReflectionHelpers

/** Android's broadcasts, delivered to the manifest's receivers. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow exposes the alarms the receivers schedule, with their trigger times.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // Receivers run on the main looper, so nothing happens until it is idled.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertStartedMainActivity(flags: Int): Intent {
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // The flags must match exactly, so any extra flag on the intent fails the check.
        assertEquals(flags, started.flags)
        return started
    }

    /**
     * An explicit intent reaches the watchdog receiver directly, with no action set.
     */
    private fun watchdog() = broadcast(Intent(app, CosmosWatchdogReceiver::class.java))

    @Test
    fun bootInKioskModeAllowlistsSchedulesTheWatchdogAndOpensMainActivity() {
        makeDeviceOwner()
        js("CosmosKiosk.setKioskMode true")
        val now = System.currentTimeMillis()
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

        val admin = ComponentName(app, CosmosAdminReceiver::class.java)
        assertArrayEquals(arrayOf("com.galravan"), app.getSystemService(DevicePolicyManager::class.java)!!.getLockTaskPackages(admin))
        // now is read before the broadcast, so the range allows about one second of elapsed time
        // on top of the 30 second delay.
        assertTrue(alarms.scheduledAlarms.single().triggerAtMs - now in 30_000L..31_000L)
        assertStartedMainActivity(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun bootOutsideKioskModeAndOtherActionsDoNothing() {
        // Kiosk mode is still off here, so the boot broadcast does nothing.
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        js("CosmosKiosk.setKioskMode true")
        // Even with kiosk mode on, a locked boot sent straight to BootReceiver starts nothing and
        // schedules nothing.
        broadcast(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED).setClass(app, BootReceiver::class.java))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun watchdogRelaunchesMainActivityAndChecksAgainIn30Seconds() {
        val now = System.currentTimeMillis()
        watchdog()
        assertStartedMainActivity(Intent.FLAG_ACTIVITY_NEW_TASK)
        assertTrue(alarms.scheduledAlarms.single().triggerAtMs - now in 30_000L..31_000L)
    }

    @Test
    fun watchdogLeavesMainActivityAloneWhenPersistIsOffOrItRunsButChecksAgain() {
        val task = ShadowAppTask.newInstance()
        // An app task whose base intent names MainActivity makes the watchdog treat it as already
        // running.
        Shadow.extract<ShadowAppTask>(task).setTaskInfo(
            ActivityManager.RecentTaskInfo().apply { baseIntent = Intent(app, MainActivity::class.java) })
        val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))
        activityManager.setAppTasks(listOf(task))
        watchdog()
        assertNull(shadowOf(app).nextStartedActivity)

        activityManager.setAppTasks(emptyList())
        js("CosmosKiosk.disable false")
        watchdog()
        assertNull(shadowOf(app).nextStartedActivity)
        // After two watchdog runs, exactly one alarm remains scheduled.
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun usbAttachOpensMainActivityOnTopWithTheDeviceIdsWhenItCarriesADevice() {
        val device = Shadow.newInstanceOf(UsbDevice::class.java)
        // UsbDevice has no public constructor here, so its id fields are set by reflection on a
        // shadow-made instance.
        ReflectionHelpers.setField(device, "mVendorId", 0x1a86)
        ReflectionHelpers.setField(device, "mProductId", 0x7523)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

        broadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        val started = assertStartedMainActivity(flags)
        assertEquals(0x1a86, started.getIntExtra("vendorId", 0))
        assertEquals(0x7523, started.getIntExtra("productId", 0))

        broadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        // An attach broadcast without a device still opens MainActivity, but with no id extras.
        assertFalse(assertStartedMainActivity(flags).hasExtra("vendorId"))
    }
}
