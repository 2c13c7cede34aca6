package com.appsflyer.internal

/**
 * Consent data read from a consent management platform (CMP) using TCF.
 *
 * @param policyVersion The version of the TCF policy
 * @param gdprApplies Whether GDPR applies
 * @param cmpSdkId The ID of the CMP SDK
 * @param cmpSdkVersion The version of the CMP SDK
 * @param tcString The TCF consent string
 */
internal data class CmpTcfData(
    val policyVersion: Int,
    val gdprApplies: Int,
    val cmpSdkId: Int,
    val cmpSdkVersion: Int,
    val tcString: String
)
