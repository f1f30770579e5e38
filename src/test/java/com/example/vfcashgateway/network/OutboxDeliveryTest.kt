package com.example.vfcashgateway.network

import android.app.job.JobParameters
import android.app.job.JobScheduler
import com.example.vfcashgateway.LocalServer
import com.example.vfcashgateway.data.GatewaySettings
import com.example.vfcashgateway.data.QueueStore
import com.example.vfcashgateway.data.SettingsStore
import com.example.vfcashgateway.reply
import com.example.vfcashgateway.sampleEvent
import com.example.vfcashgateway.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OutboxDeliveryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val queueStore = QueueStore(app)
    private val event = sampleEvent("TX777001")

    private class Request(val body: String, val deviceId: String?, val signature: String?)

    private fun serve(code: Int, reply: String, requests: MutableList<Request>) = LocalServer { exchange ->
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        requests += Request(body, exchange.requestHeaders.getFirst("X-Device-Id"), exchange.requestHeaders.getFirst("X-Signature"))
        exchange.reply(code, reply.toByteArray())
    }

    private fun setUp(endpoint: String) =
        SettingsStore(app).save(GatewaySettings(false, endpoint, "device-7", "wallet-test-b", "s3cret"))

    @Test
    fun appStartSchedulesTheRetryJobWhoseServiceDeliversSignedEvents() {
        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(RetryScheduler.JOB_ID)
        assertEquals(RetryJobService::class.java.name, job.service.className)
        assertEquals(TimeUnit.MINUTES.toMillis(15), job.intervalMillis)
        assertTrue(job.isPeriodic)

        val requests = CopyOnWriteArrayList<Request>()
        serve(200, """{"status":"verified"}""", requests).use { server ->
            setUp("${server.url}/v1/payment-events")
            queueStore.enqueue(event)

            val service = Robolectric.buildService(RetryJobService::class.java).create().get()
            val params = JobParameters(null, null, RetryScheduler.JOB_ID, null, null, null, 0, false, false, false, null, null, null)
            assertTrue(service.onStartJob(params))
            waitUntil { shadowOf(service).isJobFinished }
        }

        val request = requests.single()
        assertEquals(event.eventId, JSONObject(request.body).getString("event_id"))
        assertEquals("device-7", request.deviceId)
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("s3cret".toByteArray(), "HmacSHA256")) }
        assertEquals(mac.doFinal(request.body.toByteArray()).joinToString("") { "%02x".format(it) }, request.signature)
        assertEquals(0, queueStore.size())
        assertEquals("verified", queueStore.lastEvent()?.status)
    }

    @Test
    fun refusedReplyKeepsTheEventPendingAndBacksOff() {
        serve(503, "busy", CopyOnWriteArrayList()).use { server ->
            setUp("${server.url}/v1/payment-events")
            queueStore.enqueue(event)

            val result = OutboxDelivery.flush(app)

            assertEquals(FlushResult(1, 0, 1, "Delivered 0 of 1 event(s)."), result)
            assertTrue(queueStore.dueEvents(10).isEmpty())
            assertEquals("detected", queueStore.lastEvent()?.status)
        }
    }

    @Test
    fun withoutSetupNothingIsSent() {
        val requests = CopyOnWriteArrayList<Request>()
        serve(200, "{}", requests).use { server ->
            SettingsStore(app).save(GatewaySettings(endpoint = "${server.url}/v1/payment-events"))
            queueStore.enqueue(event)

            assertEquals(0, OutboxDelivery.flush(app).attempted)
            assertTrue(requests.isEmpty())
            assertEquals(1, queueStore.size())
        }
    }
}
