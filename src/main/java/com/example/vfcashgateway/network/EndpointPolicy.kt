/*
 * Checks a user-entered staging endpoint and returns a message for the first rule it breaks, or
 * null when the endpoint is accepted. The checks run in order: URL parse, scheme present, no
 * credentials, host present, production-looking name, scheme against host, then the host
 * allowlist.
 */
package com.example.vfcashgateway.network

import java.net.URI
import java.util.Locale

object EndpointPolicy {
    private const val PUBLIC_STAGING_HOST = "sandbox-gateway.example"

    fun validateStagingEndpoint(rawEndpoint: String): String? {
        if (rawEndpoint.isBlank()) return "Enter a staging HTTPS endpoint."
        val uri = runCatching { URI(rawEndpoint.trim()) }.getOrNull()
            ?: return "Endpoint must be a valid URL."
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
            ?: return "Endpoint must use HTTPS (or local HTTP for the emulator)."
        if (!uri.userInfo.isNullOrBlank()) return "Endpoint must not contain URL credentials."
        // URI gives an IPv6 host in brackets ("[::1]"); they are dropped for the comparisons.
        val host = uri.host?.lowercase(Locale.ROOT)?.removeSurrounding("[", "]")
            ?: return "Endpoint must include a hostname."
        // This is a substring match on the lowercased host, so "liveoak.test" is rejected even
        // though .test hosts are otherwise allowed.
        if (host.contains("prod") || host.contains("live") || host.contains("production")) {
            return "Production-looking hosts are blocked in this staging build."
        }
        val localHttpHost = isLocalHttpHost(host)
        if (scheme != "https" && !(scheme == "http" && localHttpHost)) {
            return "Only HTTPS is allowed; HTTP is limited to local test addresses."
        }
        val allowedPrivateHost = isPrivateIpv4(host)
        if (host != PUBLIC_STAGING_HOST && host != "localhost" && host != "::1" &&
            host != "10.0.2.2" && !host.startsWith("127.") && !host.endsWith(".local") &&
            !host.endsWith(".test") && !allowedPrivateHost
        ) {
            return "Use the registered staging host or a private local test address."
        }
        return null
    }

    private fun isLocalHttpHost(host: String): Boolean =
        host == "localhost" || host == "::1" || host == "10.0.2.2" || host.startsWith("127.")

    private fun isPrivateIpv4(host: String): Boolean {
        val parts = host.split('.')
        if (parts.size != 4 || parts.any { it.toIntOrNull() == null }) return false
        val octets = parts.map(String::toInt)
        if (octets.any { it !in 0..255 }) return false
        return octets[0] == 10 || (octets[0] == 192 && octets[1] == 168) ||
            (octets[0] == 172 && octets[1] in 16..31)
    }
}
