/*
 * Models one detected receipt as an immutable record and converts it to and from the snake_case
 * JSON object that carries it. toJson writes every field plus the fixed event_type and currency,
 * which fromJson does not read back. fromJson restores the stored event_id rather than drawing the
 * fresh random UUID that the constructor default would give.
 */
package com.example.vfcashgateway.model

import java.util.UUID
import org.json.JSONObject

data class PaymentEvent(
    val eventId: String = UUID.randomUUID().toString(),
    val transactionId: String,
    val amount: String,
    val senderPhone: String,
    val recipientPhone: String,
    val walletId: String = "",
    val occurredAt: String,
    val receivedAtEpochMs: Long,
    val sourceAddress: String? = null,
    val messageFingerprint: String? = null,
    val testEvent: Boolean = false,
    val status: String = "detected"
) {
    /**
     * Null optional fields are written as JSONObject.NULL so their keys stay present, and amount
     * and occurred_at pass through unchanged as the strings given.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("event_id", eventId)
        put("event_type", "vfcash.receipt")
        put("transaction_id", transactionId)
        put("amount", amount)
        put("currency", "EGP")
        put("sender_phone", senderPhone)
        put("recipient_phone", recipientPhone)
        put("wallet_id", walletId)
        put("occurred_at", occurredAt)
        put("received_at_epoch_ms", receivedAtEpochMs)
        put("source_address", sourceAddress ?: JSONObject.NULL)
        put("message_fingerprint", messageFingerprint ?: JSONObject.NULL)
        put("test_event", testEvent)
        put("status", status)
    }

    /**
     * getString and getLong throw JSONException when a required key is absent, while wallet_id,
     * test_event and status fall back to "", false and "detected".
     */
    companion object {
        // Blank values and the literal "null" written for JSONObject.NULL both map back to null.
        fun fromJson(json: JSONObject): PaymentEvent = PaymentEvent(
            eventId = json.getString("event_id"),
            transactionId = json.getString("transaction_id"),
            amount = json.getString("amount"),
            senderPhone = json.getString("sender_phone"),
            recipientPhone = json.getString("recipient_phone"),
            walletId = json.optString("wallet_id", ""),
            occurredAt = json.getString("occurred_at"),
            receivedAtEpochMs = json.getLong("received_at_epoch_ms"),
            sourceAddress = json.optString("source_address").takeIf { it.isNotBlank() && it != "null" },
            messageFingerprint = json.optString("message_fingerprint").takeIf { it.isNotBlank() && it != "null" },
            testEvent = json.optBoolean("test_event", false),
            status = json.optString("status", "detected")
        )
    }
}
