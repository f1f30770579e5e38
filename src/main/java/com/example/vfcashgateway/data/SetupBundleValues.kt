/*
 * The four settings that SetupBundle encodes and decodes as one setup code.
 */
package com.example.vfcashgateway.data

data class SetupBundleValues(
    val endpoint: String,
    val deviceId: String,
    val walletId: String,
    val hmacSecret: String,
)
