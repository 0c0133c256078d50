package com.galravan

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * The README's start: opens MainActivity from the launcher intent, then runs each ;-separated line
 * of -Djs, printing the app's log and the device log as they come. Besides the lines that js()
 * takes: "broadcast ACTION" sends that intent as `am broadcast` would, "deviceowner" makes
 * CosmosAdminReceiver the device owner as `dpm set-device-owner` does, and "wait SECONDS" lets that
 * much time pass, firing the alarms that fall due.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val looper = shadowOf(Looper.getMainLooper())
        val deviceLog = File(System.getenv("DEVICE_LOG")).apply { delete() }
        var deviceLines = 0
        fun printDeviceLog() {
            if (!deviceLog.exists()) return
            val lines = deviceLog.readLines()
            lines.drop(deviceLines).forEach { println("device: $it") }
            deviceLines = lines.size
        }

        openMainActivity()

        for (line in System.getProperty("js", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = line.split(Regex("\\s+"))
            println("> $line")
            when (words[0]) {
                "broadcast" -> app.sendBroadcast(Intent(words[1]))
                "deviceowner" -> makeDeviceOwner()
                "wait" -> {
                    // The watchdog's alarm is set on the wall clock, which only real time moves.
                    Thread.sleep(words[1].toLong() * 1000)
                    looper.idleFor(Duration.ofSeconds(words[1].toLong()))
                    alarms.scheduledAlarms.filter { it.triggerAtMs <= System.currentTimeMillis() }.forEach { alarms.fireAlarm(it) }
                }
                else -> println("$line -> ${js(line)}")
            }
            looper.idle()
            printDeviceLog()
        }
        // A process that the app starts and does not wait for may still be writing.
        Thread.sleep(500)
        printDeviceLog()
    }
}
