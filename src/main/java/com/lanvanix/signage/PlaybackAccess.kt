/*
 * The three access states that PlaybackLease.window resolves a lease to.
 */
package com.lanvanix.signage

enum class PlaybackAccess { CHECKING, ALLOWED, EXPIRED }
