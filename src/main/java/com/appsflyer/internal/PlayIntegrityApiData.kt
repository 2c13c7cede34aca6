/*
 * Immutable value pairing a Play Integrity timestamp and a millisecond duration with a nullable
 * token and error code.
 */
package com.appsflyer.internal

internal data class PlayIntegrityApiData(
    val piaTimestamp: Long,
    val ttrMillis: Long,
    val piaToken: String?,
    val errorCode: String?
)
