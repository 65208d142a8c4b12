package com.garvimex.hid

/**
 * Only implementations that override withTransaction group calls; by default each report runs on
 * its own.
 */
interface DeviceTransport {
    /** Returns true when the device link is active. */
    fun isConnected(): Boolean

    /** Opens the transport connection. */
    fun connect()

    /** Closes the transport connection. */
    fun disconnect()

    /** Sends a report to the device and returns the response buffer. */
    fun performReport(bytes: List<Byte>): ByteArray

    /** Sends an already encoded report and returns the response buffer. */
    fun performReportFast(bytes: ByteArray): ByteArray

    /** Runs [block] as one transaction; by default it is simply invoked. */
    fun <T> withTransaction(block: () -> T): T = block()
}
