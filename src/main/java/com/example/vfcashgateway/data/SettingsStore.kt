/*
 * Keeps the gateway settings and a record of the latest SMS seen in one private SharedPreferences
 * file. read and save map between the preference keys and GatewaySettings, and setCaptureEnabled
 * changes only the capture flag. recordSmsSignal stores the sender, time and recognition flag
 * together, and lastSmsSignal rebuilds them, returning null when no time has been stored. Every
 * write uses apply, so changes are committed in the background and failures are not reported.
 */
package com.example.vfcashgateway.data

import android.content.Context
import android.content.SharedPreferences

class SettingsStore(context: Context) {
    /**
     * Taking the application context means the store never keeps a reference to a passed Activity
     * or Service.
     */
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * Missing keys fall back to defaults: capture off, the staging endpoint and wallet constants,
     * and an empty device ID and secret. orEmpty turns a null stored string into an empty one.
     */
    fun read(): GatewaySettings = GatewaySettings(
        captureEnabled = preferences.getBoolean(KEY_CAPTURE_ENABLED, false),
        endpoint = preferences.getString(KEY_ENDPOINT, DEFAULT_STAGING_ENDPOINT).orEmpty(),
        deviceId = preferences.getString(KEY_DEVICE_ID, "").orEmpty(),
        walletId = preferences.getString(KEY_WALLET_ID, DEFAULT_STAGING_WALLET).orEmpty(),
        hmacSecret = preferences.getString(KEY_HMAC_SECRET, "").orEmpty(),
    )

    /**
     * All five fields go through one editor, so they are committed together rather than partly.
     */
    fun save(settings: GatewaySettings) {
        preferences.edit()
            .putBoolean(KEY_CAPTURE_ENABLED, settings.captureEnabled)
            .putString(KEY_ENDPOINT, settings.endpoint)
            .putString(KEY_DEVICE_ID, settings.deviceId)
            .putString(KEY_WALLET_ID, settings.walletId)
            .putString(KEY_HMAC_SECRET, settings.hmacSecret)
            .apply()
    }

    fun setCaptureEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_CAPTURE_ENABLED, enabled).apply()
    }

    /**
     * The three values share one edit, so lastSmsSignal never mixes a new time with an old sender.
     */
    fun recordSmsSignal(sourceAddress: String?, receivedAtEpochMs: Long, recognized: Boolean) {
        preferences.edit()
            .putString(KEY_LAST_SMS_SOURCE, normalizeSource(sourceAddress))
            .putLong(KEY_LAST_SMS_AT, receivedAtEpochMs)
            .putBoolean(KEY_LAST_SMS_RECOGNIZED, recognized)
            .apply()
    }

    fun lastSmsSignal(): SmsSignal? {
        val receivedAt = preferences.getLong(KEY_LAST_SMS_AT, 0)
        // An absent key reads as 0, so a store with no recorded SMS returns null, and a stored
        // time of zero or less counts as none.
        if (receivedAt <= 0) {
            return null
        }
        return SmsSignal(
            sourceAddress = preferences.getString(KEY_LAST_SMS_SOURCE, "unknown").orEmpty(),
            receivedAtEpochMs = receivedAt,
            recognized = preferences.getBoolean(KEY_LAST_SMS_RECOGNIZED, false),
        )
    }

    // Strips control characters and caps the stored sender length.
    private fun normalizeSource(sourceAddress: String?): String = sourceAddress
        .orEmpty()
        .replace("[\\u0000-\\u001F\\u007F]".toRegex(), "")
        .trim()
        .take(64)
        .ifBlank { "unknown" }

    /**
     * These strings are the stored key names, so renaming one leaves earlier saved values unread.
     */
    private companion object {
        const val PREFERENCES_NAME = "vfcash_staging_settings"
        const val KEY_CAPTURE_ENABLED = "capture_enabled"
        const val KEY_ENDPOINT = "endpoint"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_WALLET_ID = "wallet_id"
        const val KEY_HMAC_SECRET = "hmac_secret"
        const val KEY_LAST_SMS_SOURCE = "last_sms_source"
        const val KEY_LAST_SMS_AT = "last_sms_at_epoch_ms"
        const val KEY_LAST_SMS_RECOGNIZED = "last_sms_recognized"
        const val DEFAULT_STAGING_ENDPOINT = "https://vfcash-staging.example/v1/payment-events"
        const val DEFAULT_STAGING_WALLET = "wallet-test-a"
    }
}
