/*
 * Robolectric tests of the information dialog and the device settings: the dialog's text and D-pad
 * focus order, settings sync with the test server and revision conflicts, kiosk state with and
 * without device-owner rights, the boot receiver's launch, and remote preview screenshots. Each
 * test drives the activity from TvTest and uses Host to advance time, wait for conditions and send
 * operator requests.
 */
package com.lanvanix.signage

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.view.KeyEvent
import android.widget.CheckBox
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DeviceTest : TvTest() {
    /**
     * Clicks the information button, lets one Host step pass so the dialog shows, and returns the
     * latest dialog Robolectric recorded.
     */
    private fun openInformation(): AlertDialog {
        activity.findViewById<android.view.View>(R.id.device_information)!!.performClick()
        Host.step()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun checkBox(dialog: AlertDialog, label: String): CheckBox {
        // A depth-first search of the dialog's view tree for the first CheckBox whose label
        // contains the text; the !! below fails the test when none matches.
        fun find(view: android.view.View): CheckBox? = when (view) {
            is CheckBox -> view.takeIf { it.text.contains(label) }
            is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        return find(dialog.window!!.decorView)!!
    }

    @Test
    fun informationDialogShowsTheDeviceAndMovesFocusWithTheRemote() {
        launch()
        // Waits for the update check to reach "retry", so the update status line read below no
        // longer changes.
        assertTrue(Host.until { AppUpdateState.phase(app) == "retry" })
        val dialog = openInformation()
        val text = Host.texts(activity).joinToString("\n")
        listOf("Informações do aparelho", "Versão 0.5.0-dev", "Recursos do sistema", "Ainda não há registro de reinício",
            "Quiosque: Desativado", "Atualização: Verificação de atualização indisponível.", "Fechar").forEach {
            assertTrue(it, text.contains(it))
        }
        // Expected focus order: the preview box, the kiosk box, then the Close button; two DOWN
        // presses from the kiosk box land on the button.
        val order = listOf(checkBox(dialog, "Prévia"), checkBox(dialog, "quiosque"), dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        order[0].requestFocus()
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue(order[1].isFocused)
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue(order[2].isFocused)
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertTrue(order[1].isFocused)
    }

    @Test
    fun settingsReachTheServerAndARemoteChangeWinsByRevision() {
        pair()
        // Pairing yields revision 1, and the local preview change below moves it to 2.
        assertTrue(Host.until { DeviceOptions(app).revision == 1L })
        checkBox(openInformation(), "Prévia").isChecked = true
        assertTrue(Host.until { status().getBoolean("preview_enabled") })
        assertEquals(2, status().getInt("config_revision"))
        assertTrue(Host.until { DeviceOptions(app).revision == 2L })
        // The panel changes the kiosk before the TV sends its own change, made against revision 2.
        Host.operator("/operator/settings?kiosk=true")
        // The dialog opened earlier is still showing, so it is fetched again rather than reopened.
        checkBox(ShadowDialog.getLatestDialog() as AlertDialog, "Prévia").isChecked = false
        assertTrue(Host.until { DeviceOptions(app).revision == 3L && !DeviceOptions(app).pending })
        val options = DeviceOptions(app)
        // The panel's kiosk change holds, and the TV's uncheck, made against revision 2, does not:
        // preview stays on at revision 3.
        assertTrue(options.kiosk && options.preview && !options.pending)
        assertTrue(status().getBoolean("preview_enabled"))
    }

    @Test
    fun kioskLocksAsDeviceOwnerAndNeedsSetupAsAPlainApp() {
        DeviceOptions(app).local(preview = false, kiosk = true)
        // The TV's own launcher is its HOME.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.tv.launcher"; name = "Launcher" } },
        )
        launch()
        val home = ComponentName(app.packageName, "com.lanvanix.signage.KioskHome")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(home))
        // As a plain app, a kiosk request ends in "needs_setup" with KioskHome enabled.
        assertEquals("needs_setup", DeviceOptions(app).kioskState)
        assertTrue(KioskController(app).description().startsWith("Solicitado"))

        val policy = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(policy).setDeviceOwner(ComponentName(app, SignageAdminReceiver::class.java))
        // Once device owner, reconcile reports "locked" and the package is permitted lock task
        // mode.
        assertEquals("locked", KioskController(app).reconcile(activity))
        assertTrue(policy.isLockTaskPermitted(app.packageName))
    }

    @Test
    fun bootWithKioskOnOpensThePlayer() {
        DeviceOptions(app).local(preview = false, kiosk = true)
        val policy = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(policy).setDeviceOwner(ComponentName(app, SignageAdminReceiver::class.java))
        SignageBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val opened = shadowOf(app).nextStartedActivity
        // The started intent resolves to an alias whose target is HomeActivity.
        assertEquals(HomeActivity::class.java.name, app.packageManager.resolveActivity(opened, 0)!!.activityInfo.targetActivity)
        launch(opened)
        assertTrue(KioskBootInfo.description(app).contains("pedido de abertura recebido"))
    }

    @Test
    fun previewSendsAScreenshotOfWhatPlays() {
        publish("red.png", "green.jpg")
        Host.operator("/operator/settings?preview=true")
        pair()
        assertTrue(Host.until(30_000) { status().getInt("screenshots") > 0 })
        val headers = status().getJSONObject("screenshot_headers")
        val events = events()
        // The screenshot headers match the last event's publication and one of the reported
        // occurrences; orientation is "0" because none was set.
        assertEquals(events.last().getString("active_publication_id"), headers.getString("Publication-Id"))
        assertEquals("0", headers.getString("Orientation"))
        assertTrue(events.map { it.getString("occurrence_id") }.contains(headers.getString("Occurrence-Id")))
        assertFalse(JSONObject.NULL == headers.opt("Generation"))
    }
}
