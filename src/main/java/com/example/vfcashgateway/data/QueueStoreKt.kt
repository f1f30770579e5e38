@file:JvmName("QueueStoreKt")

package com.example.vfcashgateway.data

import org.json.JSONObject

internal fun QueuedPaymentEvent.toJson(): JSONObject = JSONObject().apply {
    put("event", event.toJson())
    put("attempts", attempts)
    put("next_attempt_at_epoch_ms", nextAttemptAtEpochMs)
    // Writing JSON null keeps the key present, so reading it back yields null instead of a stored
    // string.
    put("last_error", lastError ?: JSONObject.NULL)
    put("delivered_at_epoch_ms", deliveredAtEpochMs ?: JSONObject.NULL)
}
