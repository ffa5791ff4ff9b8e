/*
 * Boot receiver that reopens the app when the kiosk option is on. Each exit path records its
 * outcome through KioskBootInfo as needs_home, already_open, failed or requested.
 */
package com.lanvanix.signage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class SignageBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!DeviceOptions(context).kiosk) return

        KioskBootInfo.received(context)
        val kiosk = KioskController(context)
        kiosk.prepareHome()
        // Android 10 restricts activity starts from the background, so without the home role or
        // owner status the receiver only records needs_home.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !kiosk.isHome() && !kiosk.isOwner()) {
            KioskBootInfo.state(context, "needs_home")
            return
        }

        // Skips launching when an activity has already started, so a second launch is not issued.
        if (KioskBootInfo.hasStartedActivity()) {
            KioskBootInfo.state(context, "already_open")
            return
        }

        val launch = if (kiosk.isHome() || kiosk.isOwner()) kiosk.homeIntent()
            else context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (launch == null) {
            KioskBootInfo.state(context, "failed")
            return
        }

        // The requested state is written first, so a failed start overwrites it with failed.
        KioskBootInfo.state(context, "requested")
        try {
            context.startActivity(launch
                .putExtra(KioskBootInfo.BOOT_REQUEST, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        } catch (_: RuntimeException) {
            KioskBootInfo.state(context, "failed")
            // A failed start also sends the persistent kiosk state back to needs_setup.
            DeviceOptions(context).kioskState = "needs_setup"
        }
    }
}
