package com.example.vfcashgateway.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.example.vfcashgateway.data.QueueStore
import com.example.vfcashgateway.data.SettingsStore
import com.example.vfcashgateway.network.OutboxDelivery
import kotlin.concurrent.thread

/**
 * Registered in the manifest for SMS_RECEIVED. While capture is on, each sender's message (its
 * parts joined) is parsed, its signal recorded and a receipt queued with the saved wallet ID; one
 * delivery pass then starts at once, so a receipt does not wait for the retry job.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val settingsStore = SettingsStore(context)
        val settings = settingsStore.read()
        if (!settings.captureEnabled) return
        val queueStore = QueueStore(context)
        Telephony.Sms.Intents.getMessagesFromIntent(intent)
            .groupBy { it.originatingAddress }
            .forEach { (sender, parts) ->
                val body = parts.joinToString("") { it.messageBody.orEmpty() }
                val event = SmsParser.parse(body, sender, parts.first().timestampMillis)
                settingsStore.recordSmsSignal(sender, System.currentTimeMillis(), event != null)
                if (event != null) queueStore.enqueue(event.copy(walletId = settings.walletId))
            }
        val pending = goAsync()
        thread(name = "outbox-capture") {
            runCatching { OutboxDelivery.flush(context.applicationContext) }
            pending.finish()
        }
    }
}
