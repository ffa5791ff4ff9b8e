/*
 * Device admin receiver with no overrides, using default callbacks.
 */
package com.lanvanix.signage

import android.app.admin.DeviceAdminReceiver

class SignageAdminReceiver : DeviceAdminReceiver()
