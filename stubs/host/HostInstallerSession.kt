// The host's package installer, not part of the app: Robolectric's own session answers every commit
// at once with a status-less intent; a TV's system answers with a status. This one keeps each
// committed session's status receiver, and Host.step answers it as the system would on success:
// the package is replaced by the committed APK's version, then STATUS_SUCCESS is sent.
package com.lanvanix.signage

import android.content.IntentSender
import android.content.pm.PackageInstaller
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class HostInstallerSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    public override fun commit(statusReceiver: IntentSender) {
        committed += statusReceiver
    }

    companion object {
        val committed = CopyOnWriteArrayList<IntentSender>()
    }
}
