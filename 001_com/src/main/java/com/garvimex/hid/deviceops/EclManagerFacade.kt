package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Facade for ECL file-based offline device lifecycle and USB HID path metadata used with offline devices.
 */
class EclManagerFacade(
    private val eclOps: EclFileOps,
    private val usbHostState: UsbHostStateOps,
    private val core: DeviceCoreState,
    private val scope: CoroutineScope,
    private val sessionCatalog: () -> List<SessionInfo>,
    private val envProvider: () -> EclManagerFacadeEnvironment,
) {
    /**
     * Each property reads the ops flow on every access rather than capturing it once at
     * construction.
     */
    val offlineDevice: StateFlow<Device?> get() = eclOps.offlineDevice
    val connectedDevice: StateFlow<Device?> get() = core.connectedDevice
    val offlineEclFileName: StateFlow<String?> get() = eclOps.offlineEclFileName

    val usbHidPaths: StateFlow<List<String>> get() = usbHostState.usbHidPaths
    val usbPathSerialHints: StateFlow<Map<String, String>> get() = usbHostState.usbPathSerialHints
    val usbPathStatuses: StateFlow<Map<String, DeviceStatus>> get() = usbHostState.usbPathStatuses
    val usbPathSessionCounts: StateFlow<Map<String, Int>> get() = usbHostState.usbPathSessionCounts
    val activeUsbHidPath: StateFlow<String?> get() = usbHostState.activeUsbHidPath

    /** Revision counter of the device presentation. */
    val devicePresentationRevision: StateFlow<Long> = core.devicePresentationRevision
    /**
     * Built once in scope from the connected device, the offline device and the revision counter.
     * It stays active for as long as scope does.
     */
    val uiDevice: StateFlow<Device?> =
        DeviceUiStateFlows.uiDevice(
            scope,
            core.connectedDevice,
            eclOps.offlineDevice,
            core.devicePresentationRevision,
        )

    val isOfflineFromEclFile: StateFlow<Boolean> =
        DeviceUiStateFlows.isOfflineFromEclFile(scope, core.connectedDevice, eclOps.offlineDevice)

    /**
     * Binds the active-device check to the given facade's monitoring flag and owner path.
     */
    fun onlineMonitoringActiveForActiveDevice(
        online: OnlineManagerFacade,
    ): StateFlow<Boolean> =
        onlineMonitoringActiveForActiveDevice(online.onlineMonitoringEnabled, online.onlineMonitoringOwnerHidPath)

    /** Prefer [onlineMonitoringActiveForActiveDevice](OnlineManagerFacade) when you already hold the facade. */
    fun onlineMonitoringActiveForActiveDevice(
        monitoringEnabled: StateFlow<Boolean>,
        ownerHidPath: StateFlow<String?>,
    ): StateFlow<Boolean> =
        usbHostState.onlineMonitoringActiveForActiveDevice(scope, monitoringEnabled, ownerHidPath)

    fun usbPathDisplayLabel(path: String): String = usbHostState.displayLabel(path)

    fun updateUsbPathSessionCount(path: String, count: Int) {
        usbHostState.updateSessionCount(path, count)
    }

    fun loadEclConfig(file: File) {
        // A fresh environment is fetched on every call, so each load, save or cache check sees the
        // current device and data.
        val env = envProvider()
        EclLoadOps.loadFromFile(env.eclLoadEnv, file)
    }

    /** Returns true when the in-memory buffer contains all sessions for the current device, or no device is connected. */
    fun isFullSessionDataCached(): Boolean {
        val env = envProvider()
        // With no device connected this reports true, so a save can go ahead without loading
        // sessions.
        return FullSessionCacheOps.isFullSessionDataCached(
            deviceConnected = env.currentDevice() != null,
            data = env.currentData(),
            catalog = sessionCatalog(),
        )
    }

    /**
     * Loads all sessions if they are not cached yet, then writes [file].
     * @param onResult invoked with success and a short message for the UI.
     */
    fun saveEclConfigWhenReady(file: File, onResult: (Boolean, String) -> Unit) {
        val env = envProvider()
        // Returns at once. onResult is called later from the launched coroutine.
        EclSaveWhenReadyLaunchRunner.launch(scope, env.eclSaveWhenReadyLaunchEnv, file, onResult)
    }

    /** Saves current cache to an ECL file. */
    fun saveEclConfig(file: File): Boolean {
        val env = envProvider()
        return EclSaveOps.saveConfig(env.eclSaveEnv, file)
    }

    /** Clears the offline (ECL) device. */
    fun clearOfflineDevice() {
        eclOps.clearOffline()
    }
}
