/*
 * Bridges JavaScript to device-level tasks: installing an APK, checking device owner status,
 * setting the clock and forcing a crash. installViaSu and setTime pipe commands into a root shell
 * started with su and wait for it to exit. installViaSu also logs the shell's output.
 * installAsDeviceOwner uses a PackageInstaller session instead and reports through a promise.
 */
package com.galravan

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream

class UpdaterModule(
    private val context: ReactApplicationContext
) : ReactContextBaseJavaModule(context) {

    override fun getName(): String = "Updater"

    @ReactMethod
    fun ping() {
        Log.d("Updater", "PING")
    }

    @ReactMethod
    fun installViaSu(apkPath: String) {
        try {
            Log.d("COSMOS", "APK_PATH=$apkPath")

            val process = Runtime.getRuntime().exec("su")

            val os = DataOutputStream(process.outputStream)

            // Single-quote the path so the root shell treats it as plain text
            os.writeBytes(
                "pm install -r -d '${apkPath.replace("'", "'\\''")}'\n"
            )

            // $? here is the status of pm install; the process exit code read later reflects the
            // shell's last command, not the install.
            os.writeBytes(
                "echo EXIT_CODE:\$?\n"
            )

            os.writeBytes("exit\n")

            os.flush()
            // Closing stdin gives the shell end of input, so the reads below can reach their end.
            os.close()

            val stdout = process.inputStream
                .bufferedReader()
                .readText()

            val stderr = process.errorStream
                .bufferedReader()
                .readText()

            val exitCode = process.waitFor()

            Log.d(
                "COSMOS",
                "STDOUT:\n$stdout"
            )

            Log.e(
                "COSMOS",
                "STDERR:\n$stderr"
            )

            Log.d(
                "COSMOS",
                "EXIT_CODE=$exitCode"
            )

        } catch (e: Exception) {

            Log.e(
                "COSMOS",
                "INSTALL_EXCEPTION",
                e
            )
        }
    }

    @ReactMethod
    fun installAsDeviceOwner(
        apkPath: String,
        promise: Promise
    ) {
        try {
            Log.d("COSMOS", "APK_PATH=$apkPath")

            val dpm =
                context.getSystemService(
                    Context.DEVICE_POLICY_SERVICE
                ) as DevicePolicyManager

            val isOwner =
                dpm.isDeviceOwnerApp(
                    context.packageName
                )

            // Rejects before any session is created when the app lacks device owner status.
            if (!isOwner) {
                promise.reject(
                    "NOT_DEVICE_OWNER",
                    "App is not Device Owner"
                )
                return
            }

            val packageInstaller =
                context.packageManager.packageInstaller

            val params =
                PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
                )

            // Each session gets a new id, also used below as the PendingIntent request code, so
            // concurrent installs get distinct intents.
            val sessionId =
                packageInstaller.createSession(params)

            val session =
                packageInstaller.openSession(sessionId)

            // use closes the session when the block ends, after commit or when an exception
            // propagates.
            session.use {

                val apkFile =
                    File(apkPath)

                // The whole file is written as one entry named base.apk, starting at offset 0 with
                // its full length declared up front.
                // A failed write abandons the session, so no staged data is left behind.
                try {
                    FileInputStream(apkFile).use { input ->

                        session.openWrite(
                            "base.apk",
                            0,
                            apkFile.length()
                        ).use { output ->

                            input.copyTo(output)

                            session.fsync(output)
                        }
                    }
                } catch (e: Exception) {
                    session.abandon()
                    // Rethrown so the outer catch logs it and rejects the promise with
                    // INSTALL_FAILED.
                    throw e
                }

                val intent =
                    Intent(
                        context,
                        MainActivity::class.java
                    )

                // The installer starts MainActivity with the status. FLAG_MUTABLE lets it add its
                // status extras to the intent.
                val pendingIntent =
                    PendingIntent.getActivity(
                        context,
                        sessionId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or
                                PendingIntent.FLAG_MUTABLE
                    )

                session.commit(
                    pendingIntent.intentSender
                )

                Log.d(
                    "COSMOS",
                    "PACKAGE_INSTALLER_COMMIT_SENT"
                )

                // Resolves once the commit is sent; the install result arrives later at
                // MainActivity, not through this promise.
                promise.resolve(true)
            }

        } catch (e: Exception) {

            Log.e(
                "COSMOS",
                "DEVICE_OWNER_INSTALL_EXCEPTION",
                e
            )

            promise.reject(
                "INSTALL_FAILED",
                e
            )
        }
    }

    @ReactMethod
    fun isDeviceOwner(promise: Promise) {

        val dpm =
            context.getSystemService(
                Context.DEVICE_POLICY_SERVICE
            ) as DevicePolicyManager

        val isOwner =
            dpm.isDeviceOwnerApp(
                context.packageName
            )

        promise.resolve(isOwner)
    }

    @ReactMethod
    fun setTime(timestamp: Double) {

        // Milliseconds to whole seconds, truncated: 90500.0 becomes 90.
        val seconds = (timestamp / 1000).toLong()

        try {
            val process = Runtime.getRuntime().exec("su")

            val os = DataOutputStream(
                process.outputStream
            )

            // date -s @N sets the system clock to N seconds since the epoch; hwclock -w then
            // copies it to the hardware clock.
            os.writeBytes(
                "date -s @$seconds\n"
            )

            os.writeBytes(
                "hwclock -w\n"
            )

            os.writeBytes("exit\n")

            os.flush()
            os.close()

            // Waits so the call returns only after the clock commands have run; the exit code is
            // not checked.
            process.waitFor()

        } catch (e: Exception) {
            Log.e(
                "Updater",
                "SET_TIME_EXCEPTION",
                e
            )
        }
    }

    @ReactMethod
    fun crash() {
        Log.e(
            "COSMOS",
            "MANUAL_CRASH_TRIGGERED"
        )

        // Thrown on purpose; nothing here catches it.
        throw RuntimeException(
            "MANUAL_CRASH_TRIGGERED"
        )
    }
}
