package com.example.vfcashgateway

import com.example.vfcashgateway.data.SetupBundle
import com.example.vfcashgateway.data.SetupBundleValues
import com.example.vfcashgateway.model.PaymentEvent
import com.example.vfcashgateway.network.EndpointPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RulesTest {
    private val values = SetupBundleValues("http://[::1]:8080/v1/payment-events", "device-7", "wallet-test-b", "s3cr=t&")

    @Test
    fun setupCodeRoundTripsAndRefusesWhatItCannotRead() {
        assertEquals(values, SetupBundle.decode("  ${SetupBundle.encode(values)}\n"))

        val code = SetupBundle.encode(values)
        mapOf(
            code.replace("vfcash://", "https://") to "Use a vfcash setup code from the staging operator page",
            code.replace("setup?", "setup/extra?") to "Setup code has an unexpected path",
            "$code&secret=eA" to "Setup code contains an unknown or duplicate field",
            code.replaceAfter("&secret=", "IA") to "Setup code contains an empty field",
            code.replaceAfter("&secret=", "*") to "Setup code contains invalid data",
            "vfcash://setup?endpoint=" to "Setup code is malformed",
        ).forEach { (raw, message) ->
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { SetupBundle.decode(raw) }.message)
        }
        assertThrows(IllegalArgumentException::class.java) { SetupBundle.encode(values.copy(hmacSecret = " ")) }
    }

    @Test
    fun endpointPolicyAcceptsStagingAndLocalAddressesOnly() {
        listOf(
            "https://sandbox-gateway.example/v1/payment-events",
            "http://127.0.0.1:8080/v1/payment-events",
            "http://[::1]:8080/v1/payment-events",
            "http://10.0.2.2:8080/v1/payment-events",
            "https://192.168.1.20/v1/payment-events",
            "https://gateway.local/v1/payment-events",
        ).forEach { assertEquals(it, null, EndpointPolicy.validateStagingEndpoint(it)) }

        mapOf(
            " " to "Enter a staging HTTPS endpoint.",
            "sandbox-gateway.example/v1" to "Endpoint must use HTTPS (or local HTTP for the emulator).",
            "https://ops:pw@sandbox-gateway.example/v1" to "Endpoint must not contain URL credentials.",
            "https://gateway.live.example/v1" to "Production-looking hosts are blocked in this staging build.",
            "http://192.168.1.20/v1" to "Only HTTPS is allowed; HTTP is limited to local test addresses.",
            "https://gateway.example.com/v1" to "Use the registered staging host or a private local test address.",
        ).forEach { (endpoint, message) -> assertEquals(message, EndpointPolicy.validateStagingEndpoint(endpoint)) }
    }

    @Test
    fun paymentEventJsonRoundTrips() {
        val event = sampleEvent("TX12345678")
            .copy(walletId = "wallet-test-b", messageFingerprint = "ab12", testEvent = true, status = "verified")
        assertEquals(event, PaymentEvent.fromJson(event.toJson()))
    }
}
