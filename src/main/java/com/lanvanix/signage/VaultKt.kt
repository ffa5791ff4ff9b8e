@file:JvmName("VaultKt")

package com.lanvanix.signage

/**
 * A class that is present but fails to link also counts as unavailable.
 */
fun classAvailable(name: String): Boolean = try { Class.forName(name); true } catch (_: ClassNotFoundException) { false } catch (_: LinkageError) { false }
