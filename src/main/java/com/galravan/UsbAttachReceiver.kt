/*
 * Opens MainActivity each time a USB device is attached, passing the device's vendor and product
 * IDs as Int extras when the broadcast carries the device. Broadcasts with any other action are
 * ignored.
 */
package com.galravan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log

class UsbAttachReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val action = intent.action
            if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)

                val appIntent = Intent(context, MainActivity::class.java).apply {
                    // NEW_TASK is required because a receiver context is not an activity.
                    // SINGLE_TOP sends the intent to onNewIntent of an instance already on top
                    // instead of stacking another.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    // With no device extra, the intent carries no IDs, so readers must supply
                    // defaults.
                    if (device != null) {
                        putExtra("vendorId", device.vendorId)
                        putExtra("productId", device.productId)
                    }
                }
                context.startActivity(appIntent)
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed so the broadcast never crashes the process.
            Log.e("UsbAttachReceiver", "USB attach handling error", e)
        }
    }
}
