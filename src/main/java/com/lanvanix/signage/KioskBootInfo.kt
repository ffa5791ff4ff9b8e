/*
 * Counts started activities and records kiosk boot progress in the private "kiosk_boot"
 * SharedPreferences file. description turns the stored state into a Portuguese status message.
 * received, state and opened each write a state with a timestamp, and whichever wrote last decides
 * the message.
 */
package com.lanvanix.signage

import android.content.Context
import android.content.Intent
import kotlin.math.max

object KioskBootInfo {
    const val BOOT_REQUEST = "com.lanvanix.signage.BOOT_REQUEST"
    const val OPENING_COMPLETE = "com.lanvanix.signage.OPENING_COMPLETE"
    const val RETURN_HOME = "com.lanvanix.signage.RETURN_HOME"

    @Volatile
    private var startedActivities = 0

    @Synchronized
    fun activityStarted() {
        startedActivities += 1
    }

    @Synchronized
    fun activityStopped() {
        // The count is clamped at zero, so an unmatched stop cannot make it negative.
        startedActivities = max(0, startedActivities - 1)
    }

    fun hasStartedActivity(): Boolean = startedActivities > 0

    /**
     * The application context is used, so any caller context reaches the same file.
     */
    private fun prefs(context: Context) = context.applicationContext
        .getSharedPreferences("kiosk_boot", Context.MODE_PRIVATE)

    fun received(context: Context) {
        prefs(context).edit()
            .putLong("received_at", System.currentTimeMillis())
            .putString("state", "received")
            .apply()
    }

    fun state(context: Context, value: String) {
        prefs(context).edit()
            .putString("state", value)
            .putLong("at", System.currentTimeMillis())
            .apply()
    }

    /**
     * A HOME-category launch only stamps home_opened_at; the state changes to "opened" only when
     * the BOOT_REQUEST extra is true, and one intent can do both.
     */
    fun opened(context: Context, intent: Intent) {
        val edit = prefs(context).edit()
        if (intent.categories?.contains(Intent.CATEGORY_HOME) == true) {
            edit.putLong("home_opened_at", System.currentTimeMillis())
        }
        if (intent.getBooleanExtra(BOOT_REQUEST, false)) {
            edit.putString("state", "opened").putLong("opened_at", System.currentTimeMillis())
        }
        edit.apply()
    }

    /**
     * A missing or unrecognised state returns the default "no record yet" text.
     */
    fun description(context: Context): String = when (prefs(context).getString("state", null)) {
        "opened" -> "Último reinício: pedido de abertura recebido pelo player."
        "failed" -> "Último reinício: não foi possível abrir automaticamente. Confira o app inicial e o comportamento ao ligar da TV."
        "needs_home" -> "Último reinício: o Android não reconheceu o Signage como app inicial."
        "requested" -> "Último reinício: abertura solicitada, ainda sem confirmação do Android."
        "received" -> "Sinal de reinício recebido pelo aplicativo."
        "already_open" -> "Último reinício: o aplicativo já estava aberto quando o Android enviou o sinal de inicialização."
        else -> "Ainda não há registro de reinício nesta versão."
    }
}
