package com.example.vfcashgateway.sms

import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.widget.TextView
import com.example.vfcashgateway.LocalServer
import com.example.vfcashgateway.R
import com.example.vfcashgateway.SAMPLE_RECEIPT
import com.example.vfcashgateway.data.GatewaySettings
import com.example.vfcashgateway.data.QueueStore
import com.example.vfcashgateway.data.SettingsStore
import com.example.vfcashgateway.reply
import com.example.vfcashgateway.ui.MainActivity
import com.example.vfcashgateway.waitUntil
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settingsStore = SettingsStore(app)
    private val queueStore = QueueStore(app)

    /**
     * The SMS_RECEIVED broadcast as the modem hands it over: 3GPP SMS-DELIVER PDUs from an
     * alphanumeric sender, UCS-2 text in parts of 67 characters with a concatenation header.
     */
    private fun smsReceived(sender: String, body: String, sentAt: Instant): Intent {
        val parts = body.chunked(67)
        val pdus = Array<Any>(parts.size) { index ->
            ByteArrayOutputStream().apply {
                write(0x00)
                write(0x44)
                write((sender.length * 7 + 3) / 4)
                write(0xD0)
                write(packSeptets(sender))
                write(0x00)
                write(0x08)
                val time = sentAt.atZone(ZoneOffset.UTC)
                listOf(time.year % 100, time.monthValue, time.dayOfMonth, time.hour, time.minute, time.second, 0)
                    .forEach { write((it % 10) shl 4 or (it / 10)) }
                val text = parts[index].toByteArray(Charsets.UTF_16BE)
                write(6 + text.size)
                write(byteArrayOf(5, 0, 3, 42, parts.size.toByte(), (index + 1).toByte()))
                write(text)
            }.toByteArray()
        }
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus).putExtra("format", "3gpp")
    }

    private fun packSeptets(text: String): ByteArray = ByteArrayOutputStream().apply {
        var buffer = 0
        var bits = 0
        for (character in text) {
            buffer = buffer or (character.code shl bits)
            bits += 7
            while (bits >= 8) {
                write(buffer and 0xFF)
                buffer = buffer ushr 8
                bits -= 8
            }
        }
        if (bits > 0) write(buffer)
    }.toByteArray()

    @Test
    fun receiptBroadcastIsQueuedWithTheWalletIdDeliveredAndShown() {
        LocalServer { it.reply(200, """{"status":"verified"}""".toByteArray()) }.use { server ->
            settingsStore.save(GatewaySettings(true, "${server.url}/v1/payment-events", "device-7", "wallet-test-b", "s3cret"))

            app.sendBroadcast(smsReceived("VodafoneCash", SAMPLE_RECEIPT, Instant.parse("2026-12-10T12:33:00Z")))
            waitUntil { queueStore.lastEvent()?.status == "verified" }
        }

        val event = queueStore.lastEvent()!!
        assertEquals("TX12345678", event.transactionId)
        assertEquals("1250.50", event.amount)
        assertEquals("wallet-test-b", event.walletId)
        val signal = settingsStore.lastSmsSignal()!!
        assertEquals("VodafoneCash", signal.sourceAddress)
        assertTrue(signal.recognized)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.findViewById<TextView>(R.id.lastEvent).text.contains("Transaction: TX12345678"))
    }

    @Test
    fun withCaptureOffNothingIsKept() {
        settingsStore.save(GatewaySettings(false, "https://sandbox-gateway.example/v1", "device-7", "wallet-test-b", "s3cret"))

        app.sendBroadcast(smsReceived("VodafoneCash", SAMPLE_RECEIPT, Instant.parse("2026-12-10T12:33:00Z")))
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(queueStore.lastEvent())
        assertNull(settingsStore.lastSmsSignal())
    }
}
