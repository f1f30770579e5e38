/*
 * Turns mobile-wallet SMS text into a PaymentEvent, or returns null when the message is not
 * accepted. parse collapses whitespace, then checks the sender ID and provider names through
 * isLikelyWalletReceipt and screens the text with the rejection regex. It then extracts exactly
 * one received amount, optional sender and wallet numbers, a transaction time and a required
 * transaction ID. Arabic-Indic digits are mapped to ASCII before lengths are checked, and times
 * are written in the Africa/Cairo zone as ISO offset strings. A SHA-256 fingerprint of source,
 * timestamp and normalized body is attached to each event, and the object holds only fixed
 * patterns and sets.
 */
package com.example.vfcashgateway.sms

import com.example.vfcashgateway.model.PaymentEvent
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object SmsParser {

    /**
     * Matches either grouped thousands (comma or Arabic thousands sign) with an optional 1–2 digit
     * fraction after a dot or Arabic decimal sign, or a plain digit run with a 1–2 digit fraction
     * after a dot, comma or Arabic decimal sign. It becomes group 1 of each received-amount regex.
     */
    private val amountNumberPattern =
        "(?:[0-9٠-٩۰-۹]{1,3}(?:[٬,][0-9٠-٩۰-۹]{3})+(?:[.٫][0-9٠-٩۰-۹]{1,2})?|[0-9٠-٩۰-۹]+(?:[.,٫][0-9٠-٩۰-۹]{1,2})?)"

    /**
     * There is one Arabic and one English phrase family, each optionally followed by a currency
     * word. parse pools the matches from both and requires them to agree on a single value.
     */
    private val receivedAmountPatterns = listOf(
        Regex("""(?:تم\s+(?:استلام|إيداع)|استلمت|وصلتك|(?:لقد\s+)?استقبلت)\s+(?:مبلغ\s*)?(?:EGP|جنيه|ج\.م)?\s*(""" + amountNumberPattern + ")", RegexOption.IGNORE_CASE),
        Regex("""(?:you\s+received|received|credited)\s+(?:(?:an?\s+)?(?:amount|payment|money)\s*(?:of\s*)?)?(?:EGP|جنيه|ج\.م)?\s*(""" + amountNumberPattern + ")", RegexOption.IGNORE_CASE),
    )
    private val receivedSenderPattern = Regex("""(?:from|من)\s+(?:رقم\s+)?[:#]?\s*([0-9٠-٩]+)""", RegexOption.IGNORE_CASE)
    /**
     * The lookahead rejects a match when another digit follows, so a run longer than 15 digits
     * never yields a truncated wallet number.
     */
    private val walletPattern = Regex("""(?:على\s+رقم\s+محفظتك|المحفظة|محفظتك|wallet(?:\s+number)?)\s*[:#]?\s*([0-9٠-٩]{8,15})(?![0-9٠-٩])""", RegexOption.IGNORE_CASE)
    /**
     * Accepts date-then-time or time-then-date, with date fields split by '-' or '/' and exactly
     * one whitespace between date and time. Group 1 goes to normalizeOccurredAt.
     */
    private val transactionTimePattern = Regex("""(?:تاريخ\s+(?:العملية|المعاملة|التحويل)|transaction\s+date|date\s+of\s+(?:transaction|transfer))\s*[:#]?\s*([0-9٠-٩]{1,4}[-/][0-9٠-٩]{1,2}[-/][0-9٠-٩]{1,4}\s[0-9٠-٩]{1,2}:[0-9٠-٩]{2}|[0-9٠-٩]{1,2}:[0-9٠-٩]{2}\s[0-9٠-٩]{1,4}[-/][0-9٠-٩]{1,2}[-/][0-9٠-٩]{1,4})""", RegexOption.IGNORE_CASE)
    /**
     * parse uses this bare marker to reject messages that announce a transaction date in a form
     * the pattern above cannot read, instead of falling back to the SMS timestamp.
     */
    private val transactionTimeMarkerPattern = Regex("""(?:تاريخ\s+(?:العملية|المعاملة|التحويل)|transaction\s+date|date\s+of\s+(?:transaction|transfer))""", RegexOption.IGNORE_CASE)
    /**
     * With IGNORE_CASE the [A-Z] class also accepts lowercase letters in the captured ID.
     */
    private val transactionIdPattern = Regex("""(?:رقم\s+(?:العملية|المعاملة|التحويل|المرجع)|transaction\s+(?:id|number|no\.?)|reference(?:\s+number)?)\s*[:#]?\s*([A-Z0-9٠-٩]+)""", RegexOption.IGNORE_CASE)
    private val transactionMarkerPattern = Regex("""(?:رقم\s+(?:العملية|المعاملة|التحويل|المرجع)|transaction\s+(?:id|number|no\.?)|reference(?:\s+number)?)""", RegexOption.IGNORE_CASE)
    private val receivedMarkerPattern = Regex("""(?:تم\s+(?:استلام|إيداع)|استلمت|وصلتك|(?:لقد\s+)?استقبلت|you\s+received|received|credited)""", RegexOption.IGNORE_CASE)
    /**
     * Any match makes parse return null even when a received amount is present. This covers
     * refunds, reversals, failures, outgoing or debit wording and recipient-side phrasing, for
     * example "received a refund of 50".
     */
    private val rejectedReceiptPattern = Regex(
        """(?:\b(?:not|never)\s+(?:received|credited)\b|\b(?:failed|unable)\s+to\s+be\s+(?:received|credited)\b|\b(?:received|credited)\s+back\b|\b(?:received)\s+(?:an?\s+)?(?:refund|reversal|reversed|refunded)\b|\b(?:refund(?:ed)?|reversed|declined|cancelled|canceled)\s+(?:payment|transfer|transaction|amount)\b|\b(?:payment|transfer|transaction|amount)\s+(?:was\s+)?(?:refund(?:ed)?|reversed|declined|cancelled|canceled)\b|\b(?:recipient|beneficiary)\s+(?:received|was\s+credited)\b|\b(?:outgoing)\s+(?:payment|transfer|amount|money|funds|cash)\b|\b(?:sent|paid|transferred)\s+(?:to|payment|transfer|amount|money|funds|cash)\b|\b(?:debited|withdrawn)\s+(?:from|amount|money|funds|cash)\b|(?:لم\s+(?:يتم\s+)?(?:استلام|إيداع)|(?:تم\s+)?(?:رد|استرداد|إلغاء|رفض|فشل)\s+(?:المبلغ|التحويل|المعاملة)|تم\s+(?:تحويل|إرسال|خصم|سحب)|تحويل\s+صادر))""",
        RegexOption.IGNORE_CASE,
    )

    private val CAIRO_ZONE: ZoneId = ZoneId.of("Africa/Cairo")

    private val VODAFONE_BODY_MARKERS = setOf("vf-cash", "vodafone cash", "vodafonecash")
    private val ORANGE_BODY_MARKERS = setOf("orange cash", "orangecash", "orange money")
    private val ETISALAT_BODY_MARKERS = setOf("etisalat cash", "etisalat money", "e& cash", "eand cash", "e& money", "eand money")
    /**
     * Compared against the sender address after it is lowercased and stripped of
     * non-alphanumerics, so "Vodafone-Cash" is looked up as "vodafonecash".
     */
    private val TRUSTED_SOURCE_IDS = setOf(
        "", "vodafonecash", "vodafone", "orangecash", "orange",
        "",
        "",
        "", "etisalatcash", "etisalat", "eandcash", "eand",
        "ecash", "", "vodafoneeg", "vodafoneegypt",
        "",
        "",
    )
    /**
     * Used by providerForSource, which checks these sets in Vodafone, Orange, Etisalat order, so
     * an ID listed in more than one set resolves to the first.
     */
    private val VODAFONE_SOURCE_IDS = setOf(
        "", "vodafonecash", "vodafone", "vodafoneeg", "vodafoneegypt", "",
        "",
    )
    private val ORANGE_SOURCE_IDS = setOf(
        "orangecash", "orange",
        "",
        "",
        "",
    )
    private val ETISALAT_SOURCE_IDS = setOf(
        "etisalatcash", "etisalat", "eandcash", "eand", "ecash",
        "",
    )

    private enum class ReceiptProvider { VODAFONE, ORANGE, ETISALAT }

    /**
     * Example: source "VodafoneCash" with a body mentioning "orange cash" fails the provider
     * check. The same source with a body naming no provider passes that check and then depends on
     * the marker test.
     */
    fun isLikelyWalletReceipt(sourceAddress: String?, body: String): Boolean {
        val lower = body.lowercase(Locale.ROOT)
        val normalizedSource = sourceAddress?.lowercase(Locale.ROOT)
            ?.filter { it.isLetterOrDigit() }
            .orEmpty()
        val sourceMatches = normalizedSource in TRUSTED_SOURCE_IDS
        // Collected as a set rather than a flag so that a body naming two providers can be
        // detected and refused.
        val bodyProviders = buildSet {
            if (VODAFONE_BODY_MARKERS.any { lower.contains(it) }) add(ReceiptProvider.VODAFONE)
            if (ORANGE_BODY_MARKERS.any { lower.contains(it) }) add(ReceiptProvider.ORANGE)
            if (ETISALAT_BODY_MARKERS.any { lower.contains(it) }) add(ReceiptProvider.ETISALAT)
        }
        val englishMarkers = bodyProviders.isNotEmpty()
        val arabicMarkers = transactionMarkerPattern.containsMatchIn(body) && body.contains("")
        // Null when the source is in no provider set; any provider named in the body then fails
        // the consistency check.
        val sourceProvider = providerForSource(normalizedSource)
        // The body may name at most one provider, and it must be the one the sender belongs to.
        val providerConsistent = bodyProviders.size <= 1 &&
            (bodyProviders.isEmpty() || bodyProviders.single() == sourceProvider)

        return sourceMatches && providerConsistent && (englishMarkers || arabicMarkers)
    }

    @Deprecated("Use isLikelyWalletReceipt for all supported wallet providers")
    fun isLikelyVodafoneCash(sourceAddress: String?, body: String): Boolean =
        isLikelyWalletReceipt(sourceAddress, body)

    fun parse(
        body: String,
        sourceAddress: String? = null,
        smsTimestampMillis: Long = 0L,
        receivedAtEpochMs: Long = System.currentTimeMillis(),
    ): PaymentEvent? {
        // Normalizing first means every regex and the fingerprint see the same single-spaced text,
        // which the single whitespace in transactionTimePattern relies on.
        val normalizedBody = normalizeWhitespace(body)
        if (!isLikelyWalletReceipt(sourceAddress, normalizedBody)) return null
        // The rejection screen runs before amount extraction, so outgoing or refund messages never
        // reach it.
        if (rejectedReceiptPattern.containsMatchIn(normalizedBody)) return null
        // Exactly one distinct received amount is accepted; ambiguous messages are dropped.
        val amount = receivedAmountPatterns
            .asSequence()
            .flatMap { it.findAll(normalizedBody) }
            .mapNotNull { match -> match.groupValues.getOrNull(1)?.let { normalizeAmount(it) } }
            .filterNot { it.isBlank() }
            .distinct()
            .singleOrNull() ?: return null
        if (!receivedMarkerPattern.containsMatchIn(normalizedBody)) return null

        val sender = receivedSenderPattern.find(normalizedBody)?.groupValues?.getOrNull(1)?.let(::normalizeDigits)
        val recipient = walletPattern.find(normalizedBody)?.groupValues?.getOrNull(1)?.let(::normalizeDigits)
        // The SMS timestamp is used when positive, otherwise the receipt time. It chooses between
        // ambiguous date orders and serves as the time when the body has no date marker.
        val referenceEpochMs = smsTimestampMillis.takeIf { it > 0 } ?: receivedAtEpochMs
        // Returns null from parse if a captured date does not parse or if a date marker appears
        // without a readable value. Only a body with no marker falls back to the reference time.
        val occurredAt = transactionTimePattern.find(normalizedBody)
            ?.groupValues
            ?.getOrNull(1)
            ?.let(::normalizeDigits)
            ?.let { explicitTime -> normalizeOccurredAt(explicitTime, referenceEpochMs) ?: return null }
            ?: if (transactionTimeMarkerPattern.containsMatchIn(normalizedBody)) {
                return null
            } else {
                normalizeOccurredAtFromEpoch(referenceEpochMs) ?: return null
            }
        val transactionId = transactionIdPattern.find(normalizedBody)?.groupValues?.getOrNull(1)?.let(::normalizeDigits)
            ?: return null
        // Lengths are checked after digit normalization; an absent sender or wallet number passes
        // and becomes a blank field.
        if (sender != null && sender.length !in 8..15) return null
        if (recipient != null && recipient.length !in 8..15) return null
        if (transactionId.length !in 4..64) return null

        // The fingerprint takes the raw smsTimestampMillis, not the fallback time, so a
        // re-delivered message with the same source and timestamp hashes the same.
        return PaymentEvent(
            senderPhone = sender ?: "",
            recipientPhone = recipient ?: "",
            amount = amount,
            transactionId = transactionId,
            occurredAt = occurredAt,
            receivedAtEpochMs = receivedAtEpochMs,
            sourceAddress = sourceAddress,
            messageFingerprint = fingerprint(normalizedBody, sourceAddress, smsTimestampMillis),
        )
    }

    /**
     * Maps U+0660–0669 and U+06F0–06F9 to ASCII by offset, so '٣' becomes '3'; all other
     * characters pass through unchanged.
     */
    internal fun normalizeDigits(value: String): String = buildString(value.length) {
        for (character in value) {
            append(
                when (character) {
                    in '٠'..'٩' -> '0' + (character - '٠')
                    in '۰'..'۹' -> '0' + (character - '۰')
                    else -> character
                },
            )
        }
    }

    /**
     * Java's default \s does not match a no-break space, and the direction marks are not
     * whitespace, so they are swapped for spaces before runs are collapsed.
     */
    private fun normalizeWhitespace(value: String): String =
        value
            .replace('\u00A0', ' ')
            .replace('\u200F', ' ')
            .replace('\u200E', ' ')
            .replace(Regex("""\s+"""), " ")
            .trim()

    /**
     * "1,234.5" hits the first branch and gives "1234.50". "1,250" is read as grouped and gives
     * "1250.00", while "12,5" falls to the else branch and gives "12.50". A value BigDecimal
     * rejects becomes a blank string.
     */
    private fun normalizeAmount(value: String): String {
        val normalized = normalizeDigits(value).replace('٬', ',').replace('٫', '.')
        val western = when {
            normalized.matches(Regex("""[0-9]{1,3}(?:,[0-9]{3})+\.[0-9]{1,2}""")) -> normalized.replace(",", "")
            normalized.matches(Regex("""[0-9]{1,3}(?:,[0-9]{3})+""")) -> normalized.replace(",", "")
            else -> normalized.replace(',', '.')
        }
        return try {
            BigDecimal(western).setScale(2, RoundingMode.HALF_UP).toPlainString()
        } catch (_: NumberFormatException) {
            ""
        }
    }

    private fun normalizeOccurredAt(value: String, referenceEpochMs: Long): String? {
        // The limit of 2 splits only at the first space, giving one date part and one time part;
        // any other shape returns null.
        val parts = value.replace('/', '-').split(' ', limit = 2)
        if (parts.size != 2) return null

        val timeFirst = parts[0].contains(':')
        val timeParts = (if (timeFirst) parts[0] else parts[1]).split(':')
        val dateParts = (if (timeFirst) parts[1] else parts[0]).split('-')
        if (timeParts.size != 2 || dateParts.size != 3) return null

        return try {
            val hour = timeParts[0].toInt()
            val minute = timeParts[1].toInt()
            val first = dateParts[0].toInt()
            val second = dateParts[1].toInt()
            val third = dateParts[2].toInt()
            // A four-digit field is the year; otherwise both two-digit orders are tried.
            val candidates = when {
                // LocalDate.of throws on impossible dates; runCatching turns those into dropped
                // candidates.
                first >= 1000 -> listOfNotNull(runCatching { LocalDate.of(first, second, third) }.getOrNull())
                third >= 1000 -> listOfNotNull(runCatching { LocalDate.of(third, second, first) }.getOrNull())
                else -> listOfNotNull(
                    runCatching { LocalDate.of(2000 + first, second, third) }.getOrNull(),
                    runCatching { LocalDate.of(2000 + third, second, first) }.getOrNull(),
                ).distinct()
            }
            // An out-of-range time such as 25:00 throws DateTimeException here, and the catch
            // below turns it into null.
            val time = LocalTime.of(hour, minute)
            // Each candidate is placed in Cairo local time and compared with the reference instant
            // by absolute millisecond distance.
            val date = candidates.minByOrNull { candidate ->
                val candidateEpochMs = LocalDateTime.of(candidate, time)
                    .atZone(CAIRO_ZONE)
                    .toInstant()
                    .toEpochMilli()
                kotlin.math.abs(candidateEpochMs - referenceEpochMs)
            } ?: return null
            // The chosen local date-time is written with Cairo's offset for that instant.
            LocalDateTime.of(date, time)
                .atZone(CAIRO_ZONE)
                .toOffsetDateTime()
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        } catch (_: DateTimeException) {
            null
        }
    }

    /**
     * runCatching covers epoch values outside the range Instant or the formatter can handle.
     */
    private fun normalizeOccurredAtFromEpoch(epochMillis: Long): String? =
        runCatching {
            Instant.ofEpochMilli(epochMillis)
                .atZone(CAIRO_ZONE)
                .toOffsetDateTime()
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        }.getOrNull()

    private fun fingerprint(body: String, sourceAddress: String?, smsTimestampMillis: Long): String {
        // A null source is rendered as the text "null" by the string template. The '|' separators
        // keep the three fields apart.
        val input = "$sourceAddress|$smsTimestampMillis|$body"
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(StandardCharsets.UTF_8))
        // Produces 64 lowercase hex characters, two per digest byte.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private fun providerForSource(normalizedSource: String): ReceiptProvider? = when {
        normalizedSource in VODAFONE_SOURCE_IDS -> ReceiptProvider.VODAFONE
        normalizedSource in ORANGE_SOURCE_IDS -> ReceiptProvider.ORANGE
        normalizedSource in ETISALAT_SOURCE_IDS -> ReceiptProvider.ETISALAT
        else -> null
    }
}
