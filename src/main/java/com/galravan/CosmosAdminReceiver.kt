package com.galravan

import android.app.admin.DeviceAdminReceiver

/**
 * The device admin component. Made device owner, it lets PersistManager set the lock task
 * allowlist and UpdaterModule install without a prompt.
 */
class CosmosAdminReceiver : DeviceAdminReceiver()
