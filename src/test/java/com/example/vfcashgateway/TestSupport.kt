package com.example.vfcashgateway

import android.os.Looper
import com.example.vfcashgateway.model.PaymentEvent
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * A local HTTP server inside the test, on a free loopback port; each request goes to the handler.
 */
class LocalServer(handler: (HttpExchange) -> Unit) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use(handler) }
        server.start()
    }

    override fun close() = server.stop(0)
}

fun HttpExchange.reply(code: Int, body: ByteArray) {
    sendResponseHeaders(code, body.size.toLong())
    responseBody.write(body)
}

const val SAMPLE_RECEIPT = "You received EGP 1,250.50 from 01012345678 on your Vodafone Cash wallet 01098765432. " +
    "Transaction ID: TX12345678. Transaction date: 10-12-26 14:32"

fun sampleEvent(transactionId: String) = PaymentEvent(
    transactionId = transactionId,
    amount = "1250.50",
    senderPhone = "01012345678",
    recipientPhone = "01098765432",
    occurredAt = "2026-12-10T14:32:00+02:00",
    receivedAtEpochMs = 1_797_000_000_000,
)

/**
 * Runs the main looper until the work of a background thread shows, for at most ten seconds.
 */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue("timed out waiting", condition())
}
