/*
 * Turns the four gateway setup values into a setup URI and parses one back. encode needs every
 * value non-blank and writes each one as an unpadded URL-safe Base64 query parameter in a fixed
 * order. decode trims the input and checks its length, scheme, host and the absence of a path or
 * fragment. It then requires each of the four keys exactly once before decoding them. Every
 * rejection is an IllegalArgumentException with a message that can be shown to the user.
 */
package com.example.vfcashgateway.data

import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Base64

object SetupBundle {
    private const val SCHEME = "vfcash"
    private const val HOST = "setup"
    private const val MAX_LENGTH = 4096
    /**
     * decode requires the parsed keys to equal this set exactly, so a new field must be added both
     * here and in encode.
     */
    private val requiredKeys = setOf("endpoint", "device_id", "wallet_id", "secret")

    fun encode(values: SetupBundleValues): String {
        require(values.endpoint.isNotBlank()) { "Endpoint is required" }
        require(values.deviceId.isNotBlank()) { "Device ID is required" }
        require(values.walletId.isNotBlank()) { "Wallet ID is required" }
        require(values.hmacSecret.isNotBlank()) { "HMAC secret is required" }

        return buildString {
            // For example, an endpoint of "a" is written as endpoint=YQ, because the Base64
            // padding is dropped.
            append("$SCHEME://$HOST?")
            append("endpoint=").append(encodePart(values.endpoint))
            append("&device_id=").append(encodePart(values.deviceId))
            append("&wallet_id=").append(encodePart(values.walletId))
            append("&secret=").append(encodePart(values.hmacSecret))
        }
    }

    fun decode(raw: String): SetupBundleValues {
        val value = raw.trim()
        // Input that is blank after trimming fails here, before URI parsing is attempted.
        require(value.length in 1..MAX_LENGTH) { "Setup code is empty or too long" }
        // URISyntaxException is rethrown as IllegalArgumentException, so callers only need to
        // catch one type.
        val uri = runCatching { URI(value) }
            .getOrElse { throw IllegalArgumentException("Setup code is not valid") }

        // The scheme is compared without regard to case, but the host must match exactly.
        require(uri.scheme.equals(SCHEME, ignoreCase = true) && uri.host == HOST) {
            "Use a vfcash setup code from the staging operator page"
        }
        require(uri.rawPath.isNullOrEmpty() && uri.rawFragment == null) { "Setup code has an unexpected path" }
        val query = requireNotNull(uri.rawQuery) { "Setup code has no settings" }

        val encoded = mutableMapOf<String, String>()
        query.split('&').forEach { part ->
            val separator = part.indexOf('=')
            // Each part needs a non-empty key and value. For example, "=x" (separator 0), "k="
            // (separator at lastIndex), a part without '=' (separator -1) and an empty part from
            // "&&" all fail.
            require(separator > 0 && separator < part.lastIndex) { "Setup code is malformed" }
            val key = part.substring(0, separator)
            // put returns the previous value, so a non-null result means the key was repeated.
            // Because && short-circuits, an unknown key is never stored.
            require(key in requiredKeys && encoded.put(key, part.substring(separator + 1)) == null) {
                "Setup code contains an unknown or duplicate field"
            }
        }
        require(encoded.keys == requiredKeys) { "Setup code is missing a field" }

        fun decode(key: String): String {
            val encodedValue = encoded.getValue(key)
            val decoded = runCatching {
                // Decodes the unpadded URL-safe output of encodePart. Characters outside that
                // alphabet make the decoder throw, and the error is reported as invalid data.
                String(Base64.getUrlDecoder().decode(encodedValue), StandardCharsets.UTF_8)
            }.getOrElse { throw IllegalArgumentException("Setup code contains invalid data") }
            // A value that decodes to whitespace only is rejected, matching the non-blank checks
            // in encode.
            require(decoded.isNotBlank()) { "Setup code contains an empty field" }
            return decoded
        }

        return SetupBundleValues(
            endpoint = decode("endpoint"),
            deviceId = decode("device_id"),
            walletId = decode("wallet_id"),
            hmacSecret = decode("secret"),
        )
    }

    /**
     * The output contains only letters, digits, '-' and '_', so '&' or '=' never appear inside a
     * value and the split in decode stays unambiguous.
     */
    private fun encodePart(value: String): String = Base64.getUrlEncoder()
        .withoutPadding()
        .encodeToString(value.toByteArray(StandardCharsets.UTF_8))
}
