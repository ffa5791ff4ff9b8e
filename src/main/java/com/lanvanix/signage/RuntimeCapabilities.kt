/*
 * Builds a Portuguese text report on whether five framework classes can be loaded, each paired
 * with the API level that introduced it. The header reports missing features only when a class is
 * absent on a device at or above its minimum level. Classes newer than the device are still
 * listed, as ausente.
 */
package com.lanvanix.signage

import android.os.Build

fun runtimeCapabilities(): String {
    val requirements = listOf(
        Triple(Build.VERSION_CODES.LOLLIPOP, "Android 5 / áudio", "android.media.AudioAttributes"),
        Triple(Build.VERSION_CODES.M, "Android 6 / cofre AES", "android.security.keystore.KeyGenParameterSpec"),
        Triple(Build.VERSION_CODES.N, "Android 7 / idiomas", "android.os.LocaleList"),
        Triple(Build.VERSION_CODES.O, "Android 8 / notificações", "android.app.NotificationChannel"),
        Triple(Build.VERSION_CODES.Q, "Android 10 / funções", "android.app.role.RoleManager"),
    )
    val complete = requirements.all { (minimum, _, className) ->
        Build.VERSION.SDK_INT < minimum || classAvailable(className)
    }
    val header = if (complete) "Recursos do sistema — presença de classes:" else
        "Há recursos ausentes para a API informada."
    return requirements.joinToString("\n", "$header\n") { (_, name, className) ->
        "$name: ${if (classAvailable(className)) "presente" else "ausente"}"
    }
}
