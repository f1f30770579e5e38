/*
 * Tests the file-backed payment outbox on Robolectric's application files directory: duplicate
 * rejection, the pending cap, trimming and expiry of delivered entries, retry backoff and
 * quarantine of an unreadable file. Each test drives the store through its public calls, then
 * reads or seeds the raw JSON array in the outbox file to check what was persisted.
 */
package com.example.vfcashgateway.data

import com.example.vfcashgateway.sampleEvent
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QueueStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val queueStore = QueueStore(app)
    private val file = File(app.filesDir, "vfcash_staging_outbox.json")

    private fun event(number: Int) = sampleEvent("TX$number")

    /**
     * Parses the whole outbox file as one JSON array, so it throws if the file is absent or
     * malformed.
     */
    private fun stored() = JSONArray(file.readText()).let { array -> List(array.length()) { array.getJSONObject(it) } }

    @Test
    fun duplicatesByEitherIdAreDropped() {
        val first = event(1)
        assertTrue(queueStore.enqueue(first))
        assertFalse(queueStore.enqueue(event(1)))
        // A new transaction id carrying the first event's eventId is still rejected, so either key
        // alone counts as a duplicate.
        assertFalse(queueStore.enqueue(event(2).copy(eventId = first.eventId)))
        assertEquals(1, queueStore.size())
    }

    @Test
    fun capCountsOnlyPendingEvents() {
        val events = (1..200).map(::event)
        events.forEach { assertTrue(queueStore.enqueue(it)) }
        assertFalse(queueStore.enqueue(event(201)))

        queueStore.markDelivered(events.first().eventId, "verified")
        // Marking one delivered frees a pending slot, so the cap ignores delivered entries.
        assertTrue(queueStore.enqueue(event(201)))
    }

    @Test
    fun trimmingKeepsPendingEventsBehindManyDelivered() {
        val early = event(0)
        assertTrue(queueStore.enqueue(early))
        (1..251).map(::event).forEach {
            queueStore.enqueue(it)
            queueStore.markDelivered(it.eventId, "verified")
        }

        assertEquals(listOf(early.eventId), queueStore.dueEvents(10).map { it.event.eventId })
        // 252 entries are written, yet only the pending one plus 50 delivered remain.
        assertEquals(51, stored().size)
    }

    @Test
    fun deliveredEntriesAreDroppedAfterSevenDays() {
        val now = System.currentTimeMillis()
        file.writeText(
            JSONArray().apply {
                put(QueuedPaymentEvent(event(1), deliveredAtEpochMs = now - TimeUnit.DAYS.toMillis(8)).toJson())
                put(QueuedPaymentEvent(event(2), deliveredAtEpochMs = now - TimeUnit.DAYS.toMillis(6)).toJson())
            }.toString(),
        )

        // The enqueue call triggers the expiry pass, dropping the 8-day-old delivered entry but
        // keeping the 6-day one.
        queueStore.enqueue(event(3))

        assertEquals(listOf("TX2", "TX3"), stored().map { it.getJSONObject("event").getString("transaction_id") })
    }

    @Test
    fun backoffDoublesPerAttemptUpToOneHour() {
        val queued = event(1)
        queueStore.enqueue(queued)
        fun delayAfterFailures(count: Int): Long {
            repeat(count) { queueStore.markFailed(queued.eventId, "HTTP 503") }
            return stored().single().getLong("next_attempt_at_epoch_ms") - System.currentTimeMillis()
        }

        // 11 failures give 2^11 seconds, 2,048,000 ms; the next call makes 12 cumulative failures,
        // whose 4,096,000 ms is capped at one hour.
        assertEquals(2_048_000.0, delayAfterFailures(11).toDouble(), 5_000.0)
        assertEquals(3_600_000.0, delayAfterFailures(1).toDouble(), 5_000.0)
        assertEquals("HTTP 503", stored().single().getString("last_error"))
    }

    @Test
    fun unreadableOutboxIsQuarantined() {
        file.writeText("not json")

        // The first read throws after renaming the file with a corrupt suffix, so the next read
        // sees an empty outbox.
        assertThrows(IllegalStateException::class.java) { queueStore.size() }
        assertFalse(file.exists())
        assertEquals(1, app.filesDir.listFiles { _, name -> name.startsWith("vfcash_staging_outbox.json.corrupt-") }!!.size)
        assertEquals(0, queueStore.size())
    }
}
