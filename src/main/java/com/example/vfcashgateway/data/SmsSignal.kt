/*
 * Last recorded SMS: normalized sender, epoch-millisecond time, recognition flag.
 */
package com.example.vfcashgateway.data

data class SmsSignal(
    val sourceAddress: String,
    val receivedAtEpochMs: Long,
    val recognized: Boolean,
)
