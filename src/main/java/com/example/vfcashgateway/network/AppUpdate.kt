/*
 * Holds an update's version code and name, APK location and expected SHA-256 digest.
 */
package com.example.vfcashgateway.network

data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String
)
