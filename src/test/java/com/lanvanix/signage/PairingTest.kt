/*
 * Checks that pairing with the shown code reaches the connected screen and that the token and
 * device id from the pairing answer are the ones stored in Vault.
 */
package com.lanvanix.signage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingTest : TvTest() {
    @Test
    fun pairsWithTheCodeShownAndStoresTheCredentials() {
        val paired = pair()
        assertTrue(Host.until { shows("TV conectada") })
        val credentials = Vault(app).read()
        assertEquals(paired.getString("token"), credentials.getString("token"))
        assertEquals(paired.getString("device_id"), credentials.getString("device_id"))
    }
}
