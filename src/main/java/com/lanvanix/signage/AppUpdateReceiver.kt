/*
 * Handles the broadcasts that end an app update: the system's package-replaced event and the
 * status callback from a PackageInstaller session committed elsewhere. It reads and writes the
 * shared app_updates preferences through AppUpdateState. A status is accepted only when its action
 * and session id match the attempt recorded there. Each outcome becomes a phase and a message, and
 * after a success the app may relaunch itself.
 */
package com.lanvanix.signage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

class AppUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val state = AppUpdateState.prefs(context)
        // This broadcast is delivered to the new build after it replaces the old one, so this path
        // reports success even when no session status arrived.
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            AppUpdateState.put(context, "updated", "Aplicativo atualizado: 0.5.0-dev.")
            resumeIfRequested(context)
            return
        }
        // The stored action is unique to each install attempt, so broadcasts from older sessions
        // are dropped. The defaults differ (-1 versus -2), so a broadcast without the extra never
        // matches an empty store.
        if (intent.action != state.getString("action", null) || intent.getIntExtra("sbsig_session", -1) != state.getInt("session", -2)) return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The installer hands back the system confirmation screen as an Intent. It is held
                // only in memory, so it is lost if the process dies. The typed getter is used from
                // API 33.
                @Suppress("DEPRECATION")
                AppUpdateState.confirmation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) else intent.getParcelableExtra(Intent.EXTRA_INTENT)
                AppUpdateState.put(context, "confirmation", "Atualização pronta. O Android exige confirmação para instalar.")
            }
            PackageInstaller.STATUS_SUCCESS -> {
                AppUpdateState.confirmation = null
                AppUpdateState.put(context, "updated", "Aplicativo atualizado: 0.5.0-dev.")
                resumeIfRequested(context)
            }
            else -> {
                AppUpdateState.confirmation = null
                // Any other status blocks automatic retries for six hours (6 × 60 × 60 × 1000 =
                // 21,600,000 ms). It also keeps the status code and at most 200 characters of its
                // message.
                state.edit()
                    .putBoolean("user_initiated", false)
                    .putLong("retry_after", System.currentTimeMillis() + 6L * 60L * 60L * 1_000L)
                    .putInt("last_status", status)
                    .putString("last_error", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)?.take(200))
                    .commit()
                // Aborted sessions become deferred and all others failed. Passing the session's
                // remote id lets put record the result against a matching dashboard request.
                AppUpdateState.put(context, if (status == PackageInstaller.STATUS_FAILURE_ABORTED) "deferred" else "failed", "Atualização adiada ou recusada pelo Android. O aplicativo atual continua disponível.", state.getString("session_remote_id", null))
            }
        }
    }

    /**
     * Relaunches the app only within ten minutes (600,000 ms) after resume_after, which the
     * installer sets when it starts a session. The default of 0 puts elapsed far outside that
     * range. A negative elapsed, from a clock moved back, also returns.
     */
    private fun resumeIfRequested(context: Context) {
        val state = AppUpdateState.prefs(context)
        val elapsed = System.currentTimeMillis() - state.getLong("resume_after", 0L)
        if (elapsed !in 0L..600_000L) return
        val installed = AppUpdateState.installed(context)
        // restart_requested_for is written before launching, so repeated broadcasts for the same
        // installed version code start the activity at most once.
        if (state.getLong("restart_requested_for", -1L) == installed) return
        state.edit().putLong("restart_requested_for", installed).commit()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        // A failed launch is ignored, because the update itself has already succeeded.
        try {
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        } catch (e: RuntimeException) {
        }
    }
}
