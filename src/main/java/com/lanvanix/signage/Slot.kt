package com.lanvanix.signage

/**
 * A publication stored in one of LocalData's slots (candidate, active, previous) with the
 * assignment generation it was accepted under.
 */
data class Slot(val publication: Publication, val generation: Long)
