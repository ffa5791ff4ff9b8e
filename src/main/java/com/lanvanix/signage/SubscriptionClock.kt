package com.lanvanix.signage

/**
 * One reading of the device clocks: wall time, elapsed time since boot (both in ms), and the boot
 * it was taken in, so a lease can tell whether the elapsed counter is comparable.
 */
data class SubscriptionClock(val wall: Long, val elapsed: Long, val boot: String)
