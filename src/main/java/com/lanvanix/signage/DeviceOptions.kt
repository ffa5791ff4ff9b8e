/*
 * Stores preview and kiosk settings in private shared preferences and reconciles local edits with
 * remote configuration. A local edit sets a pending flag and records the remote revision it
 * started from. A remote update applies only when its config_revision is newer than the stored
 * one. Setting changes are committed synchronously and fail through check if the write is not
 * saved, while the state strings are written asynchronously.
 */
package com.lanvanix.signage

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class DeviceOptions(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("device_options", Context.MODE_PRIVATE)

    val preview get() = prefs.getBoolean("preview", false)
    val kiosk get() = prefs.getBoolean("kiosk", false)
    /**
     * This is -1 until a remote configuration is applied, so the first remote revision of 0 or
     * more is accepted.
     */
    val revision get() = prefs.getLong("remote_revision", -1)
    val pending get() = prefs.getBoolean("pending", false)
    val baseRevision get() = prefs.getLong("pending_revision", -1)

    /**
     * The current remote revision is copied to pending_revision, which is readable as
     * baseRevision.
     */
    fun local(preview: Boolean, kiosk: Boolean) {
        check(prefs.edit().putBoolean("preview", preview).putBoolean("kiosk", kiosk)
            .putBoolean("pending", true).putLong("pending_revision", revision).commit())
    }

    fun clearPending() = check(prefs.edit().putBoolean("pending", false).commit())

    /**
     * For example, with a stored revision of 5, an incoming 5 changes nothing, while an incoming 6
     * overwrites both flags and treats missing ones as false; the pending flag is left as it is.
     */
    fun remote(value: JSONObject) {
        val next = value.getLong("config_revision")
        if (next > revision) check(prefs.edit()
            .putBoolean("preview", value.optBoolean("preview_enabled", false))
            .putBoolean("kiosk", value.optBoolean("kiosk_enabled", false))
            .putLong("remote_revision", next).commit())
    }

    /**
     * The revision comes from the caller rather than from the stored revision.
     */
    fun body(revision: Long) = JSONObject().put("config_revision", revision)
        .put("preview_enabled", preview).put("kiosk_enabled", kiosk)

    var previewState: String
        get() = prefs.getString("preview_state", if (preview) "waiting" else "off")!!
        set(value) { prefs.edit().putString("preview_state", value).apply() }
    var kioskState: String
        get() = prefs.getString("kiosk_state", "off")!!
        set(value) { prefs.edit().putString("kiosk_state", value).apply() }
}
