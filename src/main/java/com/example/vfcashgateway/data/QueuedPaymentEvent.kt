package com.example.vfcashgateway.data

import com.example.vfcashgateway.model.PaymentEvent
import org.json.JSONObject

internal data class QueuedPaymentEvent(
    val event: PaymentEvent,
    val attempts: Int = 0,
    val nextAttemptAtEpochMs: Long = 0,
    val lastError: String? = null,
    val deliveredAtEpochMs: Long? = null,
) {
    companion object {
        fun fromJson(json: JSONObject): QueuedPaymentEvent = QueuedPaymentEvent(
            event = PaymentEvent.fromJson(json.getJSONObject("event")),
            attempts = json.optInt("attempts", 0),
            nextAttemptAtEpochMs = json.optLong("next_attempt_at_epoch_ms", 0),
            lastError = json.optString("last_error").takeIf { it.isNotBlank() && it != "null" },
            deliveredAtEpochMs = if (json.isNull("delivered_at_epoch_ms")) {
                null
            } else {
                json.optLong("delivered_at_epoch_ms")
            },
        )
    }
}
