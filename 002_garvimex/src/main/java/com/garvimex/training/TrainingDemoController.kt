/*
 * Swaps a synthetic demo device into the shared DeviceManager and later puts the earlier state
 * back. Entering captures a snapshot of the manager's device, data, session, USB-host and
 * online-monitoring fields, builds a demo pack and writes its values over those fields. Exiting
 * restores the snapshot or, without one, empties those fields. isActive, snapshot, activePack and
 * holdForTour are the controller's shared state; ensurePresentation, refreshClock and exit do
 * nothing until enter or ensureForTour has succeeded. refreshClock advances the device clock and
 * appends a sine-perturbed online sample.
 */
package com.garvimex.training

import com.garvimex.common.UiMode
import com.garvimex.common.UiModePrefs
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.hid.DeviceManager
import com.garvimex.hid.OnlineMonitoringPhase
import com.garvimex.hid.publishDevicePresentationChanged
import java.time.Instant
import kotlin.math.sin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TrainingDemoController(
    private val manager: DeviceManager,
) {
    /**
     * Set to true only after applyDemoPack finishes, and set to false in exit before the snapshot
     * is restored.
     */
    private val _isActive = MutableStateFlow(false)
    val isActive: StateFlow<Boolean> = _isActive.asStateFlow()

    /**
     * Both fields are set by enterForTour and cleared by exit, so they are non-null while the demo
     * is active.
     */
    private var snapshot: TrainingDemoSnapshot? = null
    private var activePack: TrainingDemoPack? = null
    /** Tour in progress — keep demo device even if a real USB device is plugged in. */
    private var holdForTour: Boolean = false

    /** Re-fills retained EClerk charts with the demo data. */
    var retainedPreparer: ((DeviceData) -> Unit)? = null

    /** Re-applies the demo pack if the demo presentation was torn down. */
    fun ensurePresentation() {
        if (!_isActive.value) return
        val pack = activePack ?: return
        // One failed check reapplies the whole pack and refills retained charts, rather than
        // repairing single fields.
        if (!isDemoPresentationIntact()) {
            applyDemoPack(pack)
            retainedPreparer?.invoke(pack.data)
        }
    }

    /**
     * True only when there is a device, there are loaded measurements, there is at least one
     * session, online history is non-empty with monitoring enabled, and both the owner and active
     * HID paths equal USB_PATH. For example, a real device taking the active path makes it false.
     */
    private fun isDemoPresentationIntact(): Boolean {
        if (manager.device == null) return false
        val data = manager.data
        if (data == null || !data.hasAnyLoadedMeasurements()) return false
        if (manager.sessionOps.sessionsCountValue <= 0) return false
        if (manager.onlineOps.history.isEmpty()) return false
        if (!manager.onlineOps.monitoringEnabled) return false
        if (manager.onlineOps.ownerHidPath != TrainingDemoConstants.USB_PATH) return false
        if (manager.usbHostState.activeUsbHidPath.value != TrainingDemoConstants.USB_PATH) return false
        return true
    }

    /** Ensures the demo session exists while the tour is running. */
    fun ensureForTour(): Boolean {
        if (!isSupportedPlatform()) return false
        // Set before entering, so exitIfActiveOnRealUsbConnect keeps the demo even if a real
        // device arrives.
        holdForTour = true
        if (_isActive.value) {
            ensurePresentation()
            return true
        }
        // Unlike enter, skips the real-USB check, so a tour can replace a connected real device.
        enterForTour()
        return _isActive.value
    }

    fun enter() {
        if (!isSupportedPlatform() || _isActive.value) return
        // A connected device with no offline ECL device counts as real and blocks plain entry.
        if (hasRealUsbDevice()) return
        enterForTour()
    }

    private fun enterForTour() {
        if (!isSupportedPlatform() || _isActive.value) return

        // The snapshot must be taken before clearOfflineDevice and applyDemoPack overwrite the
        // fields it reads.
        snapshot = captureSnapshot()
        val pack = TrainingDemoScenario.build()
        activePack = pack
        manager.ecl.clearOfflineDevice()
        applyDemoPack(pack)
        _isActive.value = true
        // Charts are refilled only once isActive is true.
        retainedPreparer?.invoke(pack.data)
        TrainingDemoAuditSeed.seedIfNeeded()
    }

    fun exit() {
        if (!_isActive.value) return
        holdForTour = false
        val saved = snapshot
        snapshot = null
        activePack = null
        _isActive.value = false
        // If there is no snapshot, the manager is emptied rather than left showing demo values.
        if (saved != null) {
            restoreSnapshot(saved)
        } else {
            clearDemoStateOnly()
        }
    }

    /**
     * When the user connects a real USB device, discard the demo unless a tour holds it.
     */
    fun exitIfActiveOnRealUsbConnect() {
        // During a tour a real USB connection leaves the demo in place.
        if (holdForTour) return
        if (_isActive.value) {
            exit()
        }
    }

    internal fun shouldBlockHostIo(): Boolean = _isActive.value

    /** Refreshes the demo device “clock” and appends a synthetic online sample. */
    fun refreshClock() {
        if (!_isActive.value) return
        manager._deviceTime.value = Instant.now()
        tickOnlineSample()
    }

    private fun tickOnlineSample() {
        val ops = manager.onlineOps
        // Needs monitoring enabled and at least one existing point, so the pack's history seeds
        // the series.
        if (!ops.monitoringEnabled) return
        val last = ops.history.lastOrNull() ?: return
        // With 20 points, tick is 3.0. Channel 0 gets last + sin(3.0)·0.08 ≈ +0.011, and channel 1
        // gets last + sin(3.4)·0.15 ≈ −0.038. Missing channels start from 4.5 and 58.0.
        val tick = ops.history.size * 0.15
        val values = doubleArrayOf(
            (last.values.getOrNull(0) ?: 4.5) + sin(tick) * 0.08,
            (last.values.getOrNull(1) ?: 58.0) + sin(tick + 0.4) * 0.15,
        )
        // Sample numbers continue from the last point, and the history limit passed is 40.
        val lastNum = last.lastNum + 1
        ops.appendHistoryPoint(values, lastNum, TrainingDemoConstants.ONLINE_HISTORY_POINTS)
        manager._lastMeasure.value = LastMeasure.synthetic(lastNum, values)
        // The phase is recomputed after the new sample is in history and lastMeasure.
        manager.online.recomputeMonitoringPhase()
    }

    /**
     * The demo runs only where the desktop UI mode is supported and PRO mode is selected.
     */
    private fun isSupportedPlatform(): Boolean =
        UiModePrefs.isDesktopUiModeSupported && UiModePrefs.mode() == UiMode.PRO

    /**
     * The isActive check means the demo device itself never counts as real.
     */
    private fun hasRealUsbDevice(): Boolean =
        !_isActive.value && manager.device != null && manager.ecl.offlineDevice.value == null

    private fun captureSnapshot(): TrainingDemoSnapshot {
        val ops = manager.onlineOps
        return TrainingDemoSnapshot(
            connectedDevice = manager.device,
            offlineDevice = manager.ecl.offlineDevice.value,
            offlineEclFileName = manager.ecl.offlineEclFileName.value,
            data = manager.data,
            sessionInfos = manager.sessionOps.sessionInfosValue,
            sessionsCount = manager.sessionOps.sessionsCountValue,
            lastMeasure = manager.lastMeasure.value,
            deviceTime = manager.deviceTime.value,
            hostSessionDataDeviceSerial = manager.hostSessionDataDeviceSerial,
            usbPaths = manager.usbHostState.usbHidPaths.value,
            activeUsbPath = manager.usbHostState.activeUsbHidPath.value,
            usbHints = manager.usbHostState.usbPathSerialHints.value,
            monitoringEnabled = ops.monitoringEnabled,
            ownerHidPath = ops.ownerHidPath,
            monitoringPhase = ops.monitoringPhase,
            onlineHistory = ops.history,
            uiPausedWithDeviceOn = ops.uiPausedWithDeviceOn,
            lastStopSavedToDevice = ops.lastStopSavedToDevice,
        )
    }

    /**
     * Overwrites device, data, sessions, last measure, clock, loading flags, USB-host paths and
     * online state, then publishes a single presentation change.
     */
    private fun applyDemoPack(pack: TrainingDemoPack) {
        manager.device = pack.device
        manager.data = pack.data
        manager._dataFlow.value = pack.data
        manager.sessionOps.sessionInfosValue = pack.data.sessions
        manager.sessionOps.sessionsCountValue = pack.data.sessions.size
        manager.hostSessionDataDeviceSerial = pack.device.serialNumber
        manager._lastMeasure.value = pack.lastMeasure
        manager._deviceTime.value = Instant.now()
        manager.loading = false
        manager._isLoadingState.value = false

        // The demo path becomes the only known and active HID path, which isDemoPresentationIntact
        // checks later.
        manager.usbHostState.setPaths(listOf(TrainingDemoConstants.USB_PATH))
        manager.usbHostState.setActivePath(TrainingDemoConstants.USB_PATH)
        manager.usbHostState.setHints(mapOf(TrainingDemoConstants.USB_PATH to "Demo EClerk-M-RHT"))

        val ops = manager.onlineOps
        ops.history = pack.onlineHistory
        ops.monitoringEnabled = true
        ops.ownerHidPath = TrainingDemoConstants.USB_PATH
        ops.monitoringPhase = OnlineMonitoringPhase.Active
        ops.uiPausedWithDeviceOn = false
        ops.lastStopSavedToDevice = false
        ops.uiPaused = false
        manager.publishDevicePresentationChanged()
    }

    private fun restoreSnapshot(saved: TrainingDemoSnapshot) {
        manager.device = saved.connectedDevice
        // Offline device fields are written back through eclOps, since enterForTour cleared them
        // through ecl.
        manager.eclOps.offlineDeviceValue = saved.offlineDevice
        manager.eclOps.offlineEclFileNameValue = saved.offlineEclFileName
        manager.data = saved.data
        manager._dataFlow.value = saved.data
        manager.sessionOps.sessionInfosValue = saved.sessionInfos
        manager.sessionOps.sessionsCountValue = saved.sessionsCount
        manager._lastMeasure.value = saved.lastMeasure
        manager._deviceTime.value = saved.deviceTime
        manager.hostSessionDataDeviceSerial = saved.hostSessionDataDeviceSerial

        manager.usbHostState.setPaths(saved.usbPaths)
        manager.usbHostState.setActivePath(saved.activeUsbPath)
        manager.usbHostState.setHints(saved.usbHints)

        val ops = manager.onlineOps
        ops.monitoringEnabled = saved.monitoringEnabled
        ops.ownerHidPath = saved.ownerHidPath
        ops.monitoringPhase = saved.monitoringPhase
        ops.history = saved.onlineHistory
        ops.uiPausedWithDeviceOn = saved.uiPausedWithDeviceOn
        ops.lastStopSavedToDevice = saved.lastStopSavedToDevice
        manager.publishDevicePresentationChanged()
    }

    /**
     * Sets the same manager fields to null or empty values, clears online history, and publishes
     * the change.
     */
    private fun clearDemoStateOnly() {
        manager.device = null
        manager.data = null
        manager._dataFlow.value = null
        manager.sessionOps.sessionInfosValue = emptyList()
        manager.sessionOps.sessionsCountValue = 0
        manager._lastMeasure.value = null
        manager._deviceTime.value = null
        manager.hostSessionDataDeviceSerial = null
        manager.online.clearOnlineHistory()
        manager.usbHostState.setPaths(emptyList())
        manager.usbHostState.setActivePath(null)
        manager.usbHostState.setHints(emptyMap())
        manager.publishDevicePresentationChanged()
    }
}
