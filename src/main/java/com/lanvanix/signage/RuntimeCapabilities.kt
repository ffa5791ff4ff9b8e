package com.lanvanix.signage

import android.os.Build

fun runtimeCapabilities(): String {
    val requirements = listOf(
        Triple(21, "Android 5 / áudio", "android.media.AudioAttributes"),
        Triple(23, "Android 6 / cofre AES", "android.security.keystore.KeyGenParameterSpec"),
        Triple(24, "Android 7 / idiomas", "android.os.LocaleList"),
        Triple(26, "Android 8 / notificações", "android.app.NotificationChannel"),
        Triple(29, "Android 10 / funções", "android.app.role.RoleManager"),
    )
    // Classes above the running API level don't affect completeness, but the list below still
    // reports them as absent.
    val complete = requirements.all { (minimum, _, className) ->
        Build.VERSION.SDK_INT < minimum || classAvailable(className)
    }
    val header = if (complete) "Recursos do sistema — presença de classes:" else
        "Há recursos ausentes para a API informada."
    return requirements.joinToString("\n", "$header\n") { (_, name, className) ->
        "$name: ${if (classAvailable(className)) "presente" else "ausente"}"
    }
}
