/*
 * Holds one table row of device name, event type and timestamp.
 */
package com.garvimex

data class DataRow(
    val deviceName: String,
    val eventType: String,
    val timestamp: String
)
