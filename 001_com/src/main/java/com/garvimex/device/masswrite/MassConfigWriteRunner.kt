/*
 * Runs the wipe-and-write sequence for one USB HID device during a mass config write, moving step
 * by step through path switch, serial read, monitoring stop, clock sync, session wipe, config
 * write and serial check. processDevice calls the steps in this order and returns an Outcome at
 * the first failure. The helpers poll the gateway's state values with short delays under timeouts.
 * The template's schedule error is checked before any work, again before the wipe, and once more
 * inside the write callback.
 */
package com.garvimex.device.masswrite

import com.garvimex.I18n
import com.garvimex.common.applyLegacyRecordingOnConnectAutoAction
import com.garvimex.device.DeviceGateway
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Wipe + write for one device during mass config write.
 * On connect: disable online polling → time sync → wipe → write → verify SN unchanged.
 */
object MassConfigWriteRunner {
    /**
     * Pause after the gateway goes idle, so the device settles before the next step or the next
     * device.
     */
    private const val SWITCH_SETTLE_MS = 700L
    private const val READY_TIMEOUT_MS = 45_000L
    private const val IDLE_TIMEOUT_MS = 60_000L

    /**
     * serial is null when the failure came before a serial was read, and message stays empty on
     * Ok.
     */
    data class Outcome(
        val status: MassConfigDeviceStatus,
        val serial: Int?,
        val assignedName: String,
        val message: String = "",
    )

    suspend fun processDevice(
        manager: DeviceGateway,
        usbPath: String,
        assignedName: String,
        template: MassConfigTemplateSnapshot,
        doneSerials: Set<Int>,
        previousSerial: Int? = null,
    ): Outcome {
        /**
         * An expired schedule fails here, before any USB switch is attempted.
         */
        expiredScheduleOutcome(template, assignedName, serial = null)?.let { return it }

        if (!ensureActiveUsbPath(manager, usbPath)) {
            return Outcome(MassConfigDeviceStatus.Error, null, assignedName, "Не удалось переключиться на USB")
        }

        /**
         * previousSerial is rejected so that the last device's serial, still showing during a
         * switch, is not taken for the new device.
         */
        val serial = awaitReadySerial(manager, usbPath, previousSerial)
            ?: return Outcome(MassConfigDeviceStatus.Error, null, assignedName, "Не удалось прочитать серийный номер")

        /**
         * Prevents erasing and rewriting a device that already succeeded in this session.
         */
        if (serial in doneSerials) {
            AppLogger.info("MassConfigWrite", "skip already done SN$serial")
            return Outcome(MassConfigDeviceStatus.Skipped, serial, assignedName, "Уже записан в этой сессии")
        }

        /**
         * A failed stop is only logged and the sequence goes on.
         */
        if (manager.onlineMonitoringActiveForActiveDevice.value) {
            runCatching { manager.online.stopOnlineMonitoringSuspend(true, true) }
                .onFailure { AppLogger.warn("MassConfigWrite", "stop online failed SN$serial", it) }
        }

        /**
         * Not reaching idle is only logged, and the time sync is still tried.
         */
        if (!awaitManagerIdle(manager, serial)) {
            AppLogger.warn("MassConfigWrite", "SN$serial not idle before time sync")
        }

        /**
         * The blocking sync runs on Dispatchers.Default, and any exception counts as failure.
         */
        val timeSynced = runCatching {
            withContext(Dispatchers.Default) {
                manager.instrument.setDeviceTimeBlocking()
            }
        }.onFailure { AppLogger.error("MassConfigWrite", "time sync failed SN$serial", it) }
            .isSuccess
        if (!timeSynced) {
            return Outcome(MassConfigDeviceStatus.Error, serial, assignedName, "Не удалось синхронизировать время с ПК")
        }
        delay(300)

        /**
         * The device is checked against the serial again, so that no other device or a missing one
         * gets erased.
         */
        val deviceToErase = manager.device
            ?.takeIf { it.serialNumber == serial }
            ?: return Outcome(MassConfigDeviceStatus.Error, serial, assignedName, "Прибор отключён во время синхронизации времени")
        /**
         * Last schedule check before the destructive wipe.
         */
        expiredScheduleOutcome(template, assignedName, serial)?.let { return it }
        /**
         * A thrown exception is treated the same as a false result.
         */
        val wiped = runCatching { manager.instrument.clearDeviceSessionsBlocking(deviceToErase) }
            .onFailure { AppLogger.error("MassConfigWrite", "wipe failed SN$serial", it) }
            .getOrDefault(false)
        if (!wiped) {
            return Outcome(MassConfigDeviceStatus.Error, serial, assignedName, "Не удалось очистить память прибора")
        }

        /**
         * Re-read because the device may have dropped or changed during the wipe.
         */
        val live = manager.device
        if (live == null || live.serialNumber != serial) {
            return Outcome(MassConfigDeviceStatus.Error, serial, assignedName, "Прибор отключён во время очистки")
        }

        val ok = runCatching {
            withContext(Dispatchers.IO) {
                manager.instrument.writeConfig(live) { cfg ->
                    template.scheduleError()?.let { error(I18n.deviceString(it)) }
                    template.applyTo(cfg, assignedName)
                }
            }
        }.onFailure { AppLogger.error("MassConfigWrite", "writeConfig failed SN$serial", it) }
            .getOrDefault(false)
        if (!ok) {
            // Uses the instrument's own error text when it has one and falls back to a generic
            // message otherwise.
            val msg = manager.instrument.lastConfigWriteError ?: "Ошибка записи конфигурации"
            return Outcome(MassConfigDeviceStatus.Error, serial, assignedName, msg)
        }

        val verifySn = manager.device?.serialNumber
        if (verifySn == null || verifySn != serial) {
            return Outcome(
                MassConfigDeviceStatus.Error,
                serial,
                assignedName,
                "Серийный номер изменился после записи (ожидали $serial, сейчас $verifySn)",
            )
        }

        /**
         * The idle result is ignored because the write has already been verified by this point.
         */
        awaitManagerIdle(manager, serial)
        delay(SWITCH_SETTLE_MS)
        return Outcome(MassConfigDeviceStatus.Ok, serial, assignedName)
    }

    private suspend fun ensureActiveUsbPath(manager: DeviceGateway, path: String): Boolean {
        // An unlisted path returns false without trying a switch.
        if (path !in manager.ecl.usbHidPaths.value) return false
        if (manager.ecl.activeUsbHidPath.value == path) return true
        val ok = runCatching { manager.instrument.switchActiveUsbDeviceSuspend(path) }
            .onFailure { AppLogger.error("MassConfigWrite", "switch failed", it) }
            .getOrDefault(false)
        // The switch call's result is only logged. Success depends on polling every 200 ms for up
        // to 30 s until the path is active. If the path disappears, the loop ends and the check
        // yields false.
        val becameActive = withTimeoutOrNull(30_000L) {
            while (path in manager.ecl.usbHidPaths.value && manager.ecl.activeUsbHidPath.value != path) {
                delay(200)
            }
            path in manager.ecl.usbHidPaths.value && manager.ecl.activeUsbHidPath.value == path
        } ?: false
        if (!becameActive) {
            AppLogger.warn(
                "MassConfigWrite",
                "active path not $path (ok=$ok active=${manager.ecl.activeUsbHidPath.value})",
            )
        }
        return becameActive
    }

    private suspend fun awaitReadySerial(
        manager: DeviceGateway,
        path: String,
        rejectSerial: Int?,
    ): Int? {
        // Polls for a serial on the active path. For example, with rejectSerial 5, a reported 5
        // keeps the loop polling, while 7 is returned. Losing the path or hitting the 45 s timeout
        // gives null.
        val serial = withTimeoutOrNull(READY_TIMEOUT_MS) {
            delay(350)
            while (path in manager.ecl.usbHidPaths.value) {
                if (manager.ecl.activeUsbHidPath.value != path) {
                    delay(200)
                    continue
                }
                val sn = manager.device?.serialNumber
                if (sn != null && (rejectSerial == null || sn != rejectSerial)) {
                    return@withTimeoutOrNull sn
                }
                delay(200)
            }
            null
        } ?: return null
        // After idle and settle, the serial and the active path are read again, and the re-read
        // value is returned.
        awaitManagerIdle(manager, serial)
        delay(SWITCH_SETTLE_MS)
        val again = manager.device?.serialNumber ?: return null
        if (rejectSerial != null && again == rejectSerial) return null
        if (manager.ecl.activeUsbHidPath.value != path) return null
        return again
    }

    private fun expiredScheduleOutcome(
        template: MassConfigTemplateSnapshot,
        assignedName: String,
        serial: Int?,
    ): Outcome? {
        // Returns null when the template has no schedule error, which lets callers continue.
        val key = template.scheduleError() ?: return null
        return Outcome(MassConfigDeviceStatus.Error, serial, assignedName, I18n.deviceString(key))
    }

    /**
     * Returns true once no legacy decision is pending and loading has stopped. It returns false if
     * the device's serial stops matching expectSerial or after 60 s.
     */
    private suspend fun awaitManagerIdle(manager: DeviceGateway, expectSerial: Int? = null): Boolean {
        return withTimeoutOrNull(IDLE_TIMEOUT_MS) {
            delay(350)
            while (true) {
                if (expectSerial != null && manager.device?.serialNumber != expectSerial) return@withTimeoutOrNull false
                // The automatic action runs on every poll, which may clear the pending decision
                // that would otherwise block idle.
                manager.legacy.applyLegacyRecordingOnConnectAutoAction()
                val legacyPending = manager.legacy.pendingLegacyNonOffDecision.value != null
                val loading = manager.isLoadingState.value
                if (!legacyPending && !loading) return@withTimeoutOrNull true
                delay(200)
            }
            // Never reached, and exists only to give the lambda a Boolean result.
            @Suppress("UNREACHABLE_CODE")
            true
        } ?: false
    }
}
