package com.garvimex.hid

/**
 * Транспорт по умолчанию: отчёты идут через активный открытый HID-слот [DeviceService];
 * транзакция держит те же блокировки, что и performReport.
 */
fun defaultDeviceTransport(): DeviceTransport = object : DeviceTransport {
    override fun isConnected(): Boolean = DeviceService.activeHidPath != null

    override fun connect() = DeviceService.ensureStartedAsync()

    override fun disconnect() = DeviceService.stop()

    override fun performReport(bytes: List<Byte>): ByteArray = DeviceService.performReport(bytes)

    override fun performReportFast(bytes: ByteArray): ByteArray = DeviceService.performReportFast(bytes)

    override fun <T> withTransaction(block: () -> T): T = DeviceService.withHidTransaction(block)
}
