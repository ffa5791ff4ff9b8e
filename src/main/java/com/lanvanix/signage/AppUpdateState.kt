/*
 * Holds the update state shared by the updater, the verifier and the status receiver. Durable
 * state lives in the private app_updates SharedPreferences. There, put writes the phase and
 * message the UI shows, and recordRemote records a dashboard request. The pending confirmation
 * Intent lives only in memory. Version codes come from PackageInfo, using the long form from API
 * 28.
 */
package com.lanvanix.signage

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.os.Build
import java.util.UUID

object AppUpdateState {
    /**
     * Set by the receiver when Android asks for confirmation and consumed by the updater. It is
     * volatile because the two run on different threads.
     */
    @Volatile var confirmation: Intent? = null

    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    @Suppress("DEPRECATION")
    fun version(info: PackageInfo): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    fun installed(context: Context): Long = version(context.packageManager.getPackageInfo(context.packageName, 0))
    fun status(context: Context): String = prefs(context).getString("message", "Verificação automática de atualizações ativada.")!!
    fun phase(context: Context): String = prefs(context).getString("phase", "idle")!!

    fun recordRemote(context: Context, requestId: String, target: Long): Boolean {
        // The id must already be in canonical UUID form, since it has to survive a parse and print
        // round trip; the target must be above this build's version code and at most Int.MAX_VALUE.
        if (runCatching { UUID.fromString(requestId).toString() }.getOrNull() != requestId || target <= BuildConfig.VERSION_CODE || target > Int.MAX_VALUE) return false
        val state = prefs(context)
        // A repeated request id returns false, so the caller starts no second check.
        if (state.getString("remote_id", null) == requestId) return false
        // A new request clears the flags of the previous one, so its permission prompt, dispatch
        // and result start over. The method returns true only if the write succeeded.
        return state.edit().putString("remote_id", requestId).putLong("remote_target", target).remove("remote_permission_shown").remove("remote_dispatched").remove("remote_result").commit()
    }

    fun put(context: Context, phase: String, message: String, requestId: String? = null) {
        val state = prefs(context)
        val edit = state.edit().putString("phase", phase).putString("message", message)
        // A result is recorded only for a failed or deferred outcome whose id matches the current
        // remote request. A late outcome of an older request is therefore never attached to a
        // newer one.
        if (phase in setOf("failed", "deferred") && requestId != null && requestId == state.getString("remote_id", null)) edit.putString("remote_result", phase)
        // A failed write throws IllegalStateException rather than leaving the shown phase out of
        // step with the stored state.
        check(edit.commit())
    }
}
