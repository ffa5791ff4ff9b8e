/*
 * Data class holding two ids, a kind, a fit and a nullable duration, with value equality.
 */
package com.lanvanix.signage

data class Occurrence(
    val id: String,
    val assetId: String,
    val kind: String,
    val fit: String,
    val duration: Long?,
)
