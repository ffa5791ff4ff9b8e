/*
 * Reports whether this app holds the Android home role; before API 29, or when no RoleManager is
 * available, it returns false.
 */
package com.lanvanix.signage

import android.app.role.RoleManager
import android.content.Context
import android.os.Build

object HomeRoleStatus {
    fun held(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val manager = context.getSystemService(RoleManager::class.java) ?: return false
        return manager.isRoleAvailable(RoleManager.ROLE_HOME) &&
            manager.isRoleHeld(RoleManager.ROLE_HOME)
    }
}
