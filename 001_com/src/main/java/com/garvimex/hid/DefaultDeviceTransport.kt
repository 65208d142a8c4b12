package com.garvimex.hid

/**
 * Default transport: reports go through the active open HID slot of [DeviceService];
 * a transaction holds the same locks as performReport.
 */
fun defaultDeviceTransport(): DeviceTransport = object : DeviceTransport {
    override fun isConnected(): Boolean = DeviceService.activeHidPath != null

    override fun connect() = DeviceService.ensureStartedAsync()

    override fun disconnect() = DeviceService.stop()

    override fun performReport(bytes: List<Byte>): ByteArray = DeviceService.performReport(bytes)

    override fun performReportFast(bytes: ByteArray): ByteArray = DeviceService.performReportFast(bytes)

    override fun <T> withTransaction(block: () -> T): T = DeviceService.withHidTransaction(block)
}
