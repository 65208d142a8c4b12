/*
 * Drives a HID device to an ON, OFF or WAIT status by sending SET_STATUS reports through a
 * caller-supplied perform function and confirming each try with a GET_STATUS read. The object
 * holds no state; callers supply the transport and report builders. Each ensure method skips all
 * I/O if the device's cached status already matches; otherwise it makes up to four 300 ms spaced
 * attempts that cycle report variants, and it logs any thrown error and returns false.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.UsbCommands
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.delay

object OnlineStatusHidOps {
    // Distinct SET_STATUS report variants, cycled through on successive attempts.
    private fun setStatusReports(
        code: Int,
        makeReport: (UsbCommands, Int, Int) -> List<Byte>,
    ): List<List<Byte>> {
        // Argument pairs are (code, code), (3, code) and (code, 3); for code 3 all three calls get
        // identical arguments, so distinct may leave a single report.
        return listOf(
            makeReport(UsbCommands.SET_STATUS, code, code),
            makeReport(UsbCommands.SET_STATUS, 3, code),
            makeReport(UsbCommands.SET_STATUS, code, 3),
        ).distinct()
    }

    /**
     * Builds the (1, 1) variant without any I/O, matching the first report ensureOff sends.
     */
    fun offReport(
        makeReport: (UsbCommands, Int, Int) -> List<Byte>,
    ): List<Byte> =
        setStatusReports(1, makeReport).first()

    suspend fun ensureOn(
        device: Device,
        perform: (List<Byte>) -> ByteArray,
        makeReport: (UsbCommands, Int, Int) -> List<Byte>,
        makeStatusReport: (UsbCommands) -> List<Byte>,
    ): Boolean {
        if (device.status == DeviceStatus.ON) return true
        return runCatching {
            val reports = setStatusReports(2, makeReport)
            // With three variants the attempts send indices 0, 1, 2, 0; with one, the same report
            // goes out four times.
            repeat(4) { idx ->
                perform(reports[idx % reports.size])
                delay(300)
                val status =
                    Device.Builder.parseDeviceStatus(
                        perform(makeStatusReport(UsbCommands.GET_STATUS)),
                    )
                // Refreshed on every attempt, so even a failed call leaves the device holding the
                // last read status.
                device.updateStatus(status)
                // Since repeat and runCatching are inline, this returns from ensureOn itself.
                if (status == DeviceStatus.ON) return true
            }
            false
        }.onFailure { e ->
            AppLogger.warn("Online", "ensureOnlineStatusOn error", e)
        }.getOrDefault(false)
    }

    /**
     * Same attempt loop as ensureOn, using code 1 and OFF as the target.
     */
    suspend fun ensureOff(
        device: Device,
        perform: (List<Byte>) -> ByteArray,
        makeReport: (UsbCommands, Int, Int) -> List<Byte>,
        makeStatusReport: (UsbCommands) -> List<Byte>,
    ): Boolean {
        if (device.status == DeviceStatus.OFF) return true
        return runCatching {
            val reports = setStatusReports(1, makeReport)
            repeat(4) { idx ->
                perform(reports[idx % reports.size])
                delay(300)
                val status =
                    Device.Builder.parseDeviceStatus(
                        perform(makeStatusReport(UsbCommands.GET_STATUS)),
                    )
                device.updateStatus(status)
                if (status == DeviceStatus.OFF) return true
            }
            false
        }.onFailure { e ->
            AppLogger.warn("Online", "ensureOnlineStatusOff error", e)
        }.getOrDefault(false)
    }

    /**
     * Same attempt loop as ensureOn, using code 3 and WAIT as the target.
     */
    suspend fun ensureWait(
        device: Device,
        perform: (List<Byte>) -> ByteArray,
        makeReport: (UsbCommands, Int, Int) -> List<Byte>,
        makeStatusReport: (UsbCommands) -> List<Byte>,
    ): Boolean {
        if (device.status == DeviceStatus.WAIT) return true
        return runCatching {
            val reports = setStatusReports(3, makeReport)
            repeat(4) { idx ->
                perform(reports[idx % reports.size])
                delay(300)
                val status =
                    Device.Builder.parseDeviceStatus(
                        perform(makeStatusReport(UsbCommands.GET_STATUS)),
                    )
                device.updateStatus(status)
                if (status == DeviceStatus.WAIT) return true
            }
            false
        }.onFailure { e ->
            AppLogger.warn("Online", "ensureOnlineStatusWait error", e)
        }.getOrDefault(false)
    }
}
