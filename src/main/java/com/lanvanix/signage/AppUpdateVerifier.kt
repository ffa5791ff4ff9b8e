/*
 * Checks a downloaded APK against its advertised AppUpdateSpec and against the running app before
 * it is installed. verify throws IllegalArgumentException with a code naming the first check that
 * failed. The checks run in this order: newer version, size and digest, package name, version code
 * and name, then signing certificate. Signing digests come from the deprecated signatures field,
 * each passed through sha.
 */
package com.lanvanix.signage

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

class AppUpdateVerifier(private val context: Context) {
    @Suppress("DEPRECATION")
    private fun certificates(info: PackageInfo): Set<String> {
        return info.signatures?.map { sha(it.toByteArray()) }?.toSet() ?: emptySet()
    }

    /**
     * Requires the running app to report exactly one signing certificate; none or several throw
     * UPDATE_SIGNER_UNSUPPORTED.
     */
    fun ownCertificate(): String {
        @Suppress("DEPRECATION")
        val values = certificates(context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES))
        require(values.size == 1) { "UPDATE_SIGNER_UNSUPPORTED" }
        return values.single()
    }

    fun verify(file: File, spec: AppUpdateSpec) {
        require(spec.versionCode > AppUpdateState.installed(context)) { "UPDATE_NOT_NEWER" }
        require(file.isFile && file.length() == spec.bytes && fileSha(file) == spec.hash) { "UPDATE_INTEGRITY_MISMATCH" }
        @Suppress("DEPRECATION")
        val candidate = context.packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)
        require(candidate != null && candidate.packageName == context.packageName) { "UPDATE_WRONG_PACKAGE" }
        require(AppUpdateState.version(candidate) == spec.versionCode && candidate.versionName == spec.versionName) { "UPDATE_VERSION_MISMATCH" }
        // The candidate must be signed by that single certificate and no other, and the manifest
        // must have named that same certificate.
        val own = ownCertificate(); require(spec.certificate == own && certificates(candidate) == setOf(own)) { "UPDATE_SIGNATURE_MISMATCH" }
        // minSdkVersion is read from applicationInfo only from API 24. On older devices only the
        // manifest's min_sdk check in parse applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) require(candidate.applicationInfo!!.minSdkVersion <= Build.VERSION.SDK_INT)
    }
}
