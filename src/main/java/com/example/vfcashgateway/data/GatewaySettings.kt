package com.example.vfcashgateway.data

/**
 * Every field has a default, so an empty settings object has capture turned off and blank
 * connection values.
 */
data class GatewaySettings(
    val captureEnabled: Boolean = false,
    val endpoint: String = "",
    val deviceId: String = "",
    val walletId: String = "",
    val hmacSecret: String = "",
)
