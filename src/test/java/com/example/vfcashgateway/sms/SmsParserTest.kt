package com.example.vfcashgateway.sms

import com.example.vfcashgateway.SAMPLE_RECEIPT
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SmsParserTest {
    private val smsTime = Instant.parse("2026-12-10T12:33:00Z").toEpochMilli()

    private fun fields(body: String, source: String, time: Long = smsTime) = SmsParser.parse(body, source, time)?.let {
        listOf(it.amount, it.senderPhone, it.recipientPhone, it.transactionId, it.occurredAt)
    }

    @Test
    fun parsesTheEnglishArabicAndOrangeReceipts() {
        assertEquals(
            listOf("1250.50", "01012345678", "01098765432", "TX12345678", "2026-12-10T14:32:00+02:00"),
            fields(SAMPLE_RECEIPT, "VodafoneCash"),
        )
        assertEquals(
            listOf("150.50", "01012345678", "01098765432", "987654321", "2026-12-10T14:32:00+02:00"),
            fields(
                "تم استلام مبلغ ١٥٠٫٥٠ جنيه من رقم ٠١٠١٢٣٤٥٦٧٨ على رقم محفظتك ٠١٠٩٨٧٦٥٤٣٢ رقم العملية ٩٨٧٦٥٤٣٢١ تاريخ العملية ٢٠٢٦/١٢/١٠ ١٤:٣٢",
                "VodafoneCash",
            ),
        )
        assertEquals(
            listOf("300.00", "01234567890", "", "55512345", "2026-12-10T14:33:00+02:00"),
            fields("Orange Cash: You received 300 EGP from 01234567890. Transaction number 55512345.", "OrangeCash"),
        )
    }

    @Test
    fun dropsWhatIsNotOneIncomingReceipt() {
        listOf(
            "You received a refund of EGP 100 on your Vodafone Cash wallet. Transaction ID: TX1000001" to "VodafoneCash",
            "You received EGP 100 on your Vodafone Cash wallet, then received EGP 200. Transaction ID: TX1000002" to "VodafoneCash",
            "You received EGP 100 from 01012345678 on your Vodafone Cash wallet." to "VodafoneCash",
            SAMPLE_RECEIPT to "01012345678",
            SAMPLE_RECEIPT.replace("Vodafone Cash", "Orange Cash") to "VodafoneCash",
        ).forEach { (body, source) -> assertNull(body, SmsParser.parse(body, source, smsTime)) }
    }

    @Test
    fun twoDigitYearTakesTheDateNearestTheSms() {
        val in2010 = Instant.parse("2010-12-26T12:40:00Z").toEpochMilli()
        assertEquals("2010-12-26T14:32:00+02:00", fields(SAMPLE_RECEIPT, "VodafoneCash", in2010)?.last())
    }
}
