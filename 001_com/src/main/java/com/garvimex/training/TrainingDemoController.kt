package com.garvimex.training

import com.garvimex.common.UiMode
import com.garvimex.common.UiModePrefs
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.hid.DeviceManager
import com.garvimex.hid.DeviceService
import com.garvimex.hid.OnlineMonitoringPhase
import com.garvimex.hid.publishDevicePresentationChanged
import java.time.Instant
import kotlin.math.sin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Обучающий демо-режим Журнала (ProMode, desktop): подменяет состояние [DeviceManager]
 * на [TrainingDemoPack] и восстанавливает прежнее состояние при [exit].
 *
 * Снапшот хранится внутри контроллера (в памяти процесса).
 * На неподдерживаемых платформах [enter] — нет-оп.
 */
class TrainingDemoController(private val manager: DeviceManager) {

    private val _isActive = MutableStateFlow(false)
    val isActive: StateFlow<Boolean> = _isActive.asStateFlow()

    private var snapshot: TrainingDemoSnapshot? = null
    private var activePack: TrainingDemoPack? = null

    /** Пока true — идёт экскурсия; подключение USB не сворачивает учебный режим. */
    private var holdForTour: Boolean = false

    /** Реальный USB-путь пришёл/ушёл во время учебного мока — при выходе снимок не восстанавливается. */
    private var activeUsbChanged: Boolean = false

    /** Вызывается с данными демо-набора после его применения к [DeviceManager]. */
    var retainedPreparer: ((DeviceData) -> Unit)? = null

    /**
     * Перепровести учебную демо-пресентацию в [DeviceManager], если она уехала.
     */
    fun ensurePresentation() {
        if (!_isActive.value) return
        val pack = activePack ?: return
        if (!isDemoPresentationIntact()) {
            applyDemoPack(pack)
            retainedPreparer?.invoke(pack.data)
        }
    }

    /** Все ли поля учебной демо-пресентации ещё несут мок (устройство, данные, сессии, монитор, USB-путь). */
    private fun isDemoPresentationIntact(): Boolean {
        val device = manager.device
        // Any mismatch with the values applyDemoPack writes means the presentation was replaced,
        // so the whole pack is reapplied.
        if (device == null || device.serialNumber != TrainingDemoConstants.SERIAL) return false
        val data = manager.data
        if (data == null || !data.hasAnyLoadedMeasurements()) return false
        if (manager.sessionOps.sessionsCountValue <= 0) return false
        if (manager.onlineOps.history.isEmpty()) return false
        if (!manager.onlineOps.monitoringEnabled) return false
        // These paths must match the literal that applyDemoPack writes into onlineOps and
        // usbHostState.
        if (manager.onlineOps.ownerHidPath != "training-demo://eclerk") return false
        if (manager.usbHostState.activeUsbHidPath.value != "training-demo://eclerk") return false
        return true
    }

    /**
     * Вход для тура: на non-ProMode/mobile нет-оп; при уже включённом демо только
     * [ensurePresentation].
     */
    fun ensureForTour(): Boolean {
        if (!isSupportedPlatform()) return false
        // This is set before the active check, so a USB connect during the tour is deferred even
        // when the demo was already on.
        holdForTour = true
        if (_isActive.value) {
            ensurePresentation()
            return true
        }
        // Unlike enter, this path does not refuse when a real USB device is attached.
        enterForTour()
        return _isActive.value
    }

    /**
     * Нет-оп на неподдерживаемых платформах/ProMode; при подключённом USB-устройстве
     * учебный режим не включается.
     */
    fun enter() {
        if (!isSupportedPlatform() || _isActive.value) return
        // Only a real USB device blocks entry, because an offline file device is captured in the
        // snapshot.
        if (hasRealUsbDevice()) return
        enterForTour()
    }

    private fun enterForTour() {
        if (!isSupportedPlatform() || _isActive.value) return
        // The snapshot must be taken before applyDemoPack overwrites the same fields.
        snapshot = captureSnapshot()
        val pack = TrainingDemoScenario.build()
        activePack = pack
        activeUsbChanged = false
        // The flag is set before jobs are cancelled, so from here shouldBlockHostIo blocks USB I/O
        // and USB events go through deferUsb*.
        _isActive.value = true
        // Отменить чтения, статус-вотчер и циклы online до показа учебных данных.
        manager.instrument.cancelReadsForTraining()
        manager.online.cancelDeviceStatusWatch()
        manager.onlinePollingJob?.cancel()
        manager.onlineLifecycleJob?.cancel()
        // Сбросить offline-устройство.
        manager.ecl.clearOfflineDevice()
        // Применить демо-набор сразу при входе.
        applyDemoPack(pack)
        retainedPreparer?.invoke(pack.data)
        TrainingDemoAuditSeed.seedIfNeeded()
    }

    /** Выход из демо-режима и восстановление прежнего состояния Журнала. */
    fun exit() = restoreAfterTour(refreshLiveDevice = true)

    private fun restoreAfterTour(refreshLiveDevice: Boolean) {
        if (!_isActive.value) return
        holdForTour = false
        val saved = snapshot
        snapshot = null
        activePack = null
        val currentLivePath = DeviceService.activeHidPath
        // Снимок восстанавливается, только если живой USB-путь совпадает со снятым и не менялся
        // во время демо; иначе — только очистка демо-состояния.
        val restoreSaved = saved != null && (
            if (currentLivePath == null) saved.connectedDevice == null
            else !activeUsbChanged && currentLivePath == saved.activeUsbPath && saved.connectedDevice != null)
        // With no live path, the snapshot is restored only if it also had no device, and the flag
        // is ignored. With a live path, the flag must be clear, the path must match, and the
        // snapshot must hold a device. For example, a plug-in during the demo sets the flag, so
        // the demo state is only cleared.
        activeUsbChanged = false
        if (restoreSaved) restoreSnapshot(saved) else clearDemoStateOnly()
        // The flag stays true until state is replaced, so host I/O remains blocked and USB events
        // are still deferred during the restore.
        _isActive.value = false
        // Сверить USB-контроллер с текущими открытыми USB-путями.
        manager.instrument.usbHidPathsChanged(DeviceService.openHidPaths)
        // Реальное устройство подключено: при восстановленном снимке перезапустить статус-вотчер
        // и online-цикл, иначе заново прочитать устройство.
        if (currentLivePath != null) {
            if (restoreSaved) {
                manager.online.launchDeviceStatusWatch()
                // Online-цикл нужен, только если монитор принадлежит живому пути.
                if (manager.onlineOps.monitoringEnabled && manager.onlineOps.ownerHidPath == currentLivePath) {
                    manager.online.launchOnlinePollingLoop()
                }
            } else if (refreshLiveDevice) {
                // The demo state was cleared, so the live device is read from scratch.
                manager.instrument.didConnectDevice()
                manager.instrument.getFullInfo()
            }
        }
    }

    /** USB-путь пришёл во время учебного мока; возвращает true, если подключение нужно отложить. */
    internal fun deferUsbConnect(): Boolean {
        if (!_isActive.value) return false
        activeUsbChanged = true
        // Во время экскурсии выход из демо откладывается.
        if (holdForTour) return true
        // The live device is not re-read here because returning false lets the caller carry on
        // with the connect itself.
        restoreAfterTour(refreshLiveDevice = false)
        return false
    }

    /** USB-путь ушёл во время учебного мока: отключение откладывается. */
    internal fun deferUsbDisconnect(): Boolean {
        if (!_isActive.value) return false
        // A disconnect is always deferred while active. The flag makes exit discard the snapshot,
        // since its USB path may no longer exist.
        activeUsbChanged = true
        return true
    }

    /**
     * When the user connects a real USB device, discard the demo unless a tour holds it.
     */
    fun exitIfActiveOnRealUsbConnect() {
        if (holdForTour) return
        if (_isActive.value) {
            exit()
        }
    }

    /** USB I/O блокируется, пока активен учебный мок. */
    internal fun shouldBlockHostIo(): Boolean = _isActive.value

    /** Обновить «текущие» часы устройства и добавить online-срез. */
    fun refreshClock() {
        if (!_isActive.value) return
        manager._deviceTime.value = Instant.now()
        tickOnlineSample()
    }

    /**
     * Раз в тик добавляет один синтетический срез в online-историю.
     * Пока мониторинг выключен, история не растёт.
     */
    private fun tickOnlineSample() {
        val ops = manager.onlineOps
        if (!ops.monitoringEnabled) return
        // With empty history nothing is added, so the monitor depends on the seeded history from
        // the pack.
        val last = ops.history.lastOrNull() ?: return
        // Дрейф температуры/RH синусоидой: ±0.08°C / ±0.15% RH.
        val t = ops.history.size * 0.15
        // If the last point holds fewer than two values, 4.5 and 58.0 are used as the base.
        val temp = (last.values.getOrNull(0) ?: 4.5) + 0.08 * sin(t)
        val rh = (last.values.getOrNull(1) ?: 58.0) + 0.15 * sin(t + 0.4)
        val values = doubleArrayOf(temp, rh)
        // The next number follows the last point so the sequence has no gaps.
        val nextNum = last.lastNum + 1
        ops.appendHistoryPoint(values, nextNum, TrainingDemoConstants.ONLINE_HISTORY_POINTS)
        manager._lastMeasure.value = LastMeasure.synthetic(nextNum, values)
        manager.online.recomputeMonitoringPhase()
    }

    /** Учебный мок — только для ProMode на desktop. */
    private fun isSupportedPlatform(): Boolean {
        // Both conditions are required. A desktop in a non-PRO mode is unsupported.
        return UiModePrefs.isDesktopUiModeSupported() && UiModePrefs.mode() == UiMode.PRO
    }

    /** USB-устройство подключено (offline-файл не считается). */
    private fun hasRealUsbDevice(): Boolean = !_isActive.value &&
        manager.device != null &&
        manager.ecl.offlineDevice.value == null

    /** Снимок полей состояния, которые подменяет демо. */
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
            usbStatuses = manager.usbHostState.usbPathStatuses.value,
            usbSessionCounts = manager.usbHostState.usbPathSessionCounts.value,
            monitoringEnabled = ops.monitoringEnabled,
            ownerHidPath = ops.ownerHidPath,
            monitoringPhase = ops.monitoringPhase,
            onlineHistory = ops.history,
            uiPaused = ops.uiPaused,
            uiPausedWithDeviceOn = ops.uiPausedWithDeviceOn,
            lastStopSavedToDevice = ops.lastStopSavedToDevice,
        )
    }

    /** Подменить состояние [manager] на демо-набор. */
    private fun applyDemoPack(pack: TrainingDemoPack) {
        manager.device = pack.device
        manager.data = pack.data
        // Both the field and the flow are set, so direct readers and flow collectors see the same
        // data.
        manager._dataFlow.value = pack.data
        manager.sessionOps.sessionInfosValue = pack.data.sessions
        // The count comes from the pack sessions. A pack with no sessions makes
        // isDemoPresentationIntact false on every check.
        manager.sessionOps.sessionsCountValue = pack.data.sessions.size
        manager.hostSessionDataDeviceSerial = pack.device.serialNumber
        manager._lastMeasure.value = pack.lastMeasure
        manager._deviceTime.value = Instant.now()
        manager.isLoading = false
        manager._isLoadingState.value = false

        // Фиксированный демо-путь USB.
        manager.usbHostState.setPaths(listOf("training-demo://eclerk"))
        manager.usbHostState.setActivePath("training-demo://eclerk")
        manager.usbHostState.setHints(mapOf("training-demo://eclerk" to "Demo EClerk-M-RHT"))
        manager.usbHostState.setStatuses(mapOf("training-demo://eclerk" to pack.device.status))
        manager.usbHostState.setSessionCounts(
            mapOf("training-demo://eclerk" to pack.data.sessions.size))

        // Запустить монитор на засеянной истории.
        val ops = manager.onlineOps
        ops.history = pack.onlineHistory
        ops.monitoringEnabled = true
        ops.ownerHidPath = "training-demo://eclerk"
        ops.monitoringPhase = OnlineMonitoringPhase.Active
        ops.uiPausedWithDeviceOn = false
        ops.lastStopSavedToDevice = false
        ops.uiPaused = false

        // This revision bump tells observers the presentation changed. Restore and clear use
        // publishDevicePresentationChanged for the same purpose.
        manager.core.bumpDevicePresentationRevision()
    }

    /** Вернуть сохранённое состояние Журнала после демо. */
    private fun restoreSnapshot(s: TrainingDemoSnapshot) {
        manager.device = s.connectedDevice
        manager.eclOps.offlineDeviceValue = s.offlineDevice
        manager.eclOps.offlineEclFileNameValue = s.offlineEclFileName
        manager.data = s.data
        manager._dataFlow.value = s.data
        manager.sessionOps.sessionInfosValue = s.sessionInfos
        manager.sessionOps.sessionsCountValue = s.sessionsCount
        manager._lastMeasure.value = s.lastMeasure
        manager._deviceTime.value = s.deviceTime
        manager.hostSessionDataDeviceSerial = s.hostSessionDataDeviceSerial
        manager.usbHostState.setPaths(s.usbPaths)
        manager.usbHostState.setActivePath(s.activeUsbPath)
        manager.usbHostState.setHints(s.usbHints)
        manager.usbHostState.setStatuses(s.usbStatuses)
        manager.usbHostState.setSessionCounts(s.usbSessionCounts)
        val ops = manager.onlineOps
        ops.monitoringEnabled = s.monitoringEnabled
        ops.ownerHidPath = s.ownerHidPath
        ops.monitoringPhase = s.monitoringPhase
        ops.history = s.onlineHistory
        ops.uiPaused = s.uiPaused
        ops.uiPausedWithDeviceOn = s.uiPausedWithDeviceOn
        ops.lastStopSavedToDevice = s.lastStopSavedToDevice
        manager.publishDevicePresentationChanged()
    }

    /** Очистить демо-состояние без восстановления снимка. */
    private fun clearDemoStateOnly() {
        manager.device = null
        manager.data = null
        manager.dataBuilder = null
        manager.onlineOps.monitoringEnabled = false
        manager.onlineOps.ownerHidPath = null
        manager.onlineOps.monitoringPhase = OnlineMonitoringPhase.Idle
        manager.instrument.resetDevice()
        manager.usbHostState.setPaths(emptyList())
        manager.usbHostState.setActivePath(null)
        manager.usbHostState.setHints(emptyMap())
        manager.usbHostState.setStatuses(emptyMap())
        manager.usbHostState.setSessionCounts(emptyMap())
        manager.publishDevicePresentationChanged()
    }
}
