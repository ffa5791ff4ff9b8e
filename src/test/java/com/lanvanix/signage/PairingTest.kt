package com.lanvanix.signage

import android.content.Intent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private lateinit var controller: ActivityController<HomeActivity>

    @Before
    fun standIn() {
        Host.startStandIn()
        Host.operator("/operator/reset")
        AndroidKeyStoreStandIn.install()
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    @Test
    fun pairsWithTheCodeShownAndStoresTheCredentials() {
        controller = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val activity = controller.get()
        var code: String? = null
        assertTrue(Host.until { Host.texts(activity).firstOrNull { it.matches(Regex("[A-Z2-9]{6}")) }.also { code = it } != null })
        val paired = JSONObject(Host.operator("/operator/pair?code=$code"))
        assertTrue(Host.until { Host.texts(activity).any { it.startsWith("TV conectada") } })
        val credentials = Vault(RuntimeEnvironment.getApplication()).read()
        assertEquals(paired.getString("token"), credentials.getString("token"))
        assertEquals(paired.getString("device_id"), credentials.getString("device_id"))
    }
}
