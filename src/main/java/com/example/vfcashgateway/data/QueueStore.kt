package com.example.vfcashgateway.data

import android.content.Context
import com.example.vfcashgateway.model.PaymentEvent
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

internal class QueueStore(context: Context) {
    private val file = File(
        context.applicationContext.filesDir,
        QUEUE_FILE_NAME,
    )

    /**
     * Returns true for a new queued event, false for a duplicate or when the
     * outbox already holds the maximum number of pending events.
     */
    fun enqueue(event: PaymentEvent): Boolean = synchronized(PROCESS_LOCK) {
        val events = load()
        val duplicate = events.any {
            // Matching either the event id or the transaction id counts as a duplicate, so a
            // resend with a new event id is still dropped.
            it.event.eventId == event.eventId || it.event.transactionId == event.transactionId
        }
        if (duplicate) return@synchronized false
        // Only undelivered entries count toward the cap; delivered ones kept for history never
        // block a new event.
        if (events.count { it.deliveredAtEpochMs == null } >= MAX_PENDING_EVENTS) return@synchronized false
        save(events + QueuedPaymentEvent(event))
        true
    }

    fun dueEvents(limit: Int): List<QueuedPaymentEvent> = synchronized(PROCESS_LOCK) {
        if (limit <= 0) return@synchronized emptyList()
        val now = System.currentTimeMillis()
        load().asSequence()
            .filter { it.deliveredAtEpochMs == null && it.nextAttemptAtEpochMs <= now }
            .take(limit)
            .toList()
    }

    fun markDelivered(eventId: String, verifierStatus: String?) = synchronized(PROCESS_LOCK) {
        val now = System.currentTimeMillis()
        val updated = load().map {
            if (it.event.eventId != eventId) {
                it
            } else {
                it.copy(
                    event = it.event.copy(status = verifierStatus ?: it.event.status),
                    deliveredAtEpochMs = now,
                    lastError = null,
                )
            }
        }
        save(updated)
    }

    fun markFailed(eventId: String, error: String) = synchronized(PROCESS_LOCK) {
        val updated = load().map {
            // Delivered entries are left alone, so a late failure report cannot reschedule an
            // event that already went through.
            if (it.event.eventId != eventId || it.deliveredAtEpochMs != null) {
                it
            } else {
                val attempts = (it.attempts + 1).coerceAtMost(MAX_ATTEMPTS)
                // Backoff doubles per attempt: attempt 1 waits 2 s, attempt 5 waits 32 s, and from
                // attempt 12 on 4096 s is cut to the one-hour ceiling.
                val delaySeconds = (1L shl attempts)
                    .coerceAtMost(MAX_RETRY_DELAY_SECONDS)
                it.copy(
                    attempts = attempts,
                    lastError = error.take(MAX_ERROR_LENGTH),
                    nextAttemptAtEpochMs = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(delaySeconds),
                )
            }
        }
        save(updated)
    }

    fun size(): Int = synchronized(PROCESS_LOCK) { load().count { it.deliveredAtEpochMs == null } }

    /**
     * Returns the newest entry whether delivered or not.
     */
    fun lastEvent(): PaymentEvent? = synchronized(PROCESS_LOCK) { load().lastOrNull()?.event }

    private fun load(): List<QueuedPaymentEvent> {
        if (!file.exists()) return emptyList()
        return runCatching {
            val array = JSONArray(file.readText(Charsets.UTF_8))
            List(array.length()) { QueuedPaymentEvent.fromJson(array.getJSONObject(it)) }
        }.getOrElse { error ->
            // Move unreadable data aside so that the next load starts with an
            // empty local outbox.
            val quarantine = File(file.parentFile, "${file.name}.corrupt-${System.currentTimeMillis()}")
            // Renaming may fail; the exception is still thrown so callers never treat unreadable
            // data as an empty outbox.
            runCatching { file.renameTo(quarantine) }
            throw IllegalStateException("Staging outbox is unreadable; it was quarantined", error)
        }
    }

    private fun save(events: List<QueuedPaymentEvent>) {
        file.parentFile?.mkdirs()
        val temporary = File(file.parentFile, "${file.name}.tmp")
        // Delivered entries older than seven days, or beyond the newest MAX_RETAINED_COMPLETED, are
        // dropped on every save, whichever method triggers it; pending entries are never trimmed.
        val completedCutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(COMPLETED_RETENTION_DAYS)
        val keptCompleted = events.filter {
            it.deliveredAtEpochMs != null &&
                it.deliveredAtEpochMs >= completedCutoff
        }.takeLast(MAX_RETAINED_COMPLETED)
        val retained = events.filter { it.deliveredAtEpochMs == null || it in keptCompleted }
        val array = JSONArray().apply {
            retained.forEach { put(it.toJson()) }
        }
        // Writing to a temporary file and renaming it keeps a partial write from replacing the
        // last good outbox.
        temporary.writeText(array.toString(), Charsets.UTF_8)
        if (!temporary.renameTo(file)) {
            temporary.delete()
            throw IOException("Unable to commit staging outbox")
        }
    }

    private companion object {
        const val QUEUE_FILE_NAME = "vfcash_staging_outbox.json"
        const val MAX_ERROR_LENGTH = 240
        const val MAX_ATTEMPTS = 12
        const val MAX_RETRY_DELAY_SECONDS = 60L * 60L
        const val MAX_PENDING_EVENTS = 200
        const val MAX_RETAINED_COMPLETED = 50
        const val COMPLETED_RETENTION_DAYS = 7L
        /**
         * One shared lock for every instance, so separate QueueStore objects in one process never
         * interleave load and save.
         */
        val PROCESS_LOCK = Any()
    }
}

internal fun QueuedPaymentEvent.toJson(): JSONObject = JSONObject().apply {
    put("event", event.toJson())
    put("attempts", attempts)
    put("next_attempt_at_epoch_ms", nextAttemptAtEpochMs)
    // Writing JSON null keeps the key present, so reading it back yields null instead of a stored
    // string.
    put("last_error", lastError ?: JSONObject.NULL)
    put("delivered_at_epoch_ms", deliveredAtEpochMs ?: JSONObject.NULL)
}
