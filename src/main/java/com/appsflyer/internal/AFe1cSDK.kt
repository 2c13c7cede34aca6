package com.appsflyer.internal

/**
 * Method kinds, each carrying the string code stored in getCurrencyIso4217Code.
 */
enum class AFe1cSDK(@JvmField val getCurrencyIso4217Code: String) {
    API("api"),
    RC("rc"),
    DEFAULT("")
}
