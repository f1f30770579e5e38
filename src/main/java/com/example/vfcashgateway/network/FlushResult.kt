/*
 * Reports how many events were attempted, delivered and still pending, along with a message.
 */
package com.example.vfcashgateway.network

data class FlushResult(
    val attempted: Int,
    val delivered: Int,
    val pending: Int,
    val message: String
)
