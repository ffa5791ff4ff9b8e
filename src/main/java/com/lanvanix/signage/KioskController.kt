/*
 * Drives the app between kiosk states and records the result in `options.kioskState`. `reconcile`
 * is the main path. With kiosk off, it undoes device-owner policies, stops lock task if the last
 * state was "locked", and disables the home component. With kiosk on, it enables that component
 * and, as device owner, registers lock-task and preferred-HOME policies, then picks "locked",
 * "home" or "needs_setup". The stored state is read back by the next `reconcile` and by
 * `description`, so `description` reflects only the latest `reconcile`; `setup` just opens system
 * settings.
 */
package com.lanvanix.signage

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

/**
 * Nunca promete bloqueio que o firmware não autorizou. Quando a TV é device owner, usa Lock Task
 * depois de um papel HOME persistente. Em aparelho comum, apenas solicita a escolha pública da HOME.
 */
class KioskController(context: Context) {
    /**
     * Application context, so the controller does not keep the creating activity alive; every
     * system lookup below goes through it.
     */
    private val context = context.applicationContext
    private val options = DeviceOptions(this.context)
    private val admin = ComponentName(this.context, SignageAdminReceiver::class.java)
    /**
     * Addressed by class name inside this package; `allowHome` enables or disables it, and it is
     * the target of `homeIntent` and of the persistent preferred activity.
     */
    private val home = ComponentName(this.context.packageName, "com.lanvanix.signage.KioskHome")
    /**
     * Nullable cast: if the service is absent, `policy` is null, each `policy?.` call below does
     * nothing and owner checks come out false.
     */
    private val policy =
        this.context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager

    /**
     * False when `policy` is null or the query throws.
     */
    fun isOwner(): Boolean =
        try { policy?.isDeviceOwnerApp(context.packageName) == true } catch (_: RuntimeException) { false }

    /**
     * On Android 10+ the role check runs first, and any failure counts as not held. Otherwise it
     * falls back to asking which activity resolves the default HOME intent and comparing its
     * package with ours.
     */
    fun isHome(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleHeld = try { HomeRoleStatus.held(context) } catch (_: RuntimeException) { false } catch (_: LinkageError) { false }
            if (roleHeld) return true
        }
        return try {
            val resolved = context.packageManager.resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY,
            )
            // With several home apps and no default, the resolver activity comes back; its package
            // is not ours, so the answer is false.
            resolved?.activityInfo?.packageName == context.packageName
        } catch (_: RuntimeException) {
            false
        }
    }

    fun homeIntent(): Intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_HOME)
        .setComponent(home)

    fun prepareHome() {
        if (options.kiosk) allowHome(true)
    }

    /**
     * Writes only on a real change. When disabling, a component still in its default state is also
     * left alone, so only an explicitly enabled one is turned off. `DONT_KILL_APP` keeps the
     * running process alive.
     */
    private fun allowHome(enabled: Boolean) {
        val wanted = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        val current = context.packageManager.getComponentEnabledSetting(home)
        if (current == wanted || (!enabled && current == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)) return
        context.packageManager.setComponentEnabledSetting(home, wanted, PackageManager.DONT_KILL_APP)
    }

    /**
     * The lock-task list is read only on Android 8+; older releases, or a null `policy`, yield an
     * empty set.
     */
    private fun allowedPackages(): Set<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        policy?.getLockTaskPackages(admin)?.toSet().orEmpty()
    } else {
        emptySet()
    }

    fun reconcile(activity: Activity): String {
        val outcome = try {
            if (!options.kiosk) {
                // Teardown runs only if this app is owner and the last state was not "off". It
                // clears this package's preferred activities and removes only our package from the
                // lock-task list: ["ours","x"] becomes ["x"].
                if (isOwner() && options.kioskState != "off") {
                    policy?.clearPackagePersistentPreferredActivities(admin, context.packageName)
                    val other = allowedPackages().filter { it != context.packageName }.toTypedArray()
                    policy?.setLockTaskPackages(admin, other)
                }
                // Stopping is tried only when the last state was "locked". Its failure is
                // swallowed so the home component still gets disabled.
                try { if (options.kioskState == "locked") activity.stopLockTask() }
                catch (_: RuntimeException) {}
                allowHome(false)
                "off"
            } else {
                allowHome(true)
                if (isOwner()) {
                    // Adds ours to the existing list, for example ["x"] to ["x","ours"], and
                    // writes only when it was missing, so other packages keep their permission.
                    val packages = allowedPackages() + context.packageName
                    if (!allowedPackages().contains(context.packageName)) {
                        policy?.setLockTaskPackages(admin, packages.toTypedArray())
                    }
                    val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                        addCategory(Intent.CATEGORY_HOME)
                        addCategory(Intent.CATEGORY_DEFAULT)
                    }
                    // The preferred HOME entry is added only while this app is not yet the
                    // resolved home.
                    if (!isHome()) policy?.addPersistentPreferredActivity(admin, filter, home)
                }
                when {
                    // Lock is chosen only when the system reports this package permitted.
                    // Otherwise the result is "home" if the app already is the home, else
                    // "needs_setup".
                    policy?.isLockTaskPermitted(context.packageName) == true -> {
                        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        // Skips `startLockTask` when already locked. On Android 6+ only
                        // `LOCK_TASK_MODE_LOCKED` counts, so a pinned screen still triggers a
                        // start.
                        val alreadyLocked = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            manager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED
                        } else {
                            @Suppress("DEPRECATION")
                            manager.isInLockTaskMode
                        }
                        if (!alreadyLocked) activity.startLockTask()
                        "locked"
                    }
                    isHome() -> "home"
                    else -> "needs_setup"
                }
            }
        } catch (_: RuntimeException) {
            // A failed teardown keeps the last outcome, so the next reconcile tries it again.
            if (options.kiosk) "unavailable" else options.kioskState
        }
        // Persisted even after a failure, since the next `reconcile`'s teardown checks and
        // `description` both read it.
        options.kioskState = outcome
        return outcome
    }

    /**
     * Does nothing with kiosk off. It opens the home-app chooser settings, falls back to general
     * settings, and ignores a second failure.
     */
    fun setup(activity: Activity) {
        if (!options.kiosk) return
        try { activity.startActivity(Intent(Settings.ACTION_HOME_SETTINGS)) }
        catch (_: RuntimeException) {
            try { activity.startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (_: RuntimeException) {}
        }
    }

    /**
     * Any state other than the four listed, including "off", gets the disabled text.
     */
    fun description(): String = when (options.kioskState) {
        "locked" -> "Quiosque gerenciado ativo. O Android autorizou o bloqueio deste aplicativo."
        "home" -> "Signage definido como app inicial. A abertura ao ligar depende do firmware; bloqueio total exige gestão do aparelho."
        "needs_setup" -> "Solicitado. Nesta TV, conclua escolhendo o Signage como app inicial. O bloqueio total exige aparelho gerenciado."
        "unavailable" -> "O firmware não permitiu concluir o quiosque. A reprodução continua normalmente."
        else -> "Desativado. Nenhuma permissão de quiosque é solicitada."
    }
}
