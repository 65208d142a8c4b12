/*
 * DeviceManager builds the device-side ops objects and the facades over them, and implements both
 * service interfaces by forwarding to those facades. All coroutine work shares one scope, and most
 * mutable state lives in a single DeviceCoreState whose fields the properties here expose. Facades
 * get their environment through lambdas that are evaluated only when called, so they always read
 * the manager's current state. Properties initialise in declaration order, so anything a later
 * initializer uses, such as the flows combined for online monitoring, must be declared above it.
 */
package com.garvimex.hid

import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.hid.deviceops.ConfigPublicFacade
import com.garvimex.hid.deviceops.ConfigWriteOps
import com.garvimex.hid.deviceops.DeviceCoreState
import com.garvimex.hid.deviceops.DeviceHidBridgeDelegate
import com.garvimex.hid.deviceops.DeviceInstrumentFacade
import com.garvimex.hid.deviceops.EclFileOps
import com.garvimex.hid.deviceops.EclManagerFacade
import com.garvimex.hid.deviceops.HazardDeviceOps
import com.garvimex.hid.deviceops.HazardManagerFacade
import com.garvimex.hid.deviceops.LegacyDeviceOps
import com.garvimex.hid.deviceops.LegacyManagerFacade
import com.garvimex.hid.deviceops.OnlineDeviceOps
import com.garvimex.hid.deviceops.OnlineManagerFacade
import com.garvimex.hid.deviceops.SessionDataCacheOps
import com.garvimex.hid.deviceops.SessionHidReadOps
import com.garvimex.hid.deviceops.SessionLoadOps
import com.garvimex.hid.deviceops.SessionStateFacade
import com.garvimex.hid.deviceops.UsbHostStateOps
import com.garvimex.logging.AppLogger
import com.garvimex.training.TrainingDemoController

import java.time.Instant

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Gateway: legacy USB HID, session-backed flows, and ops modules wired via internal bridges.
 */
class DeviceManager(
    internal val transport: DeviceTransport = defaultDeviceTransport(),
) : DeviceServiceDelegate, DeviceGateway {

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, the handler logs
     * anything uncaught, and Dispatchers.Main runs launched work on the main thread.
     */
    internal val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { _, throwable ->
            AppLogger.error("DeviceManager", "Uncaught in device scope", throwable)
        },
    )

    /**
     * Single holder of the shared device, data, loading and time state that the forwarding
     * properties below read and write.
     */
    internal val core = DeviceCoreState()

    internal val legacyOps = LegacyDeviceOps()

    internal val sessionOps = SessionLoadOps()

    override val sessions = SessionStateFacade(sessionOps)

    internal val sessionCacheOps = SessionDataCacheOps()

    internal val sessionHidReadOps = SessionHidReadOps()

    /**
     * Passes the environment as a lambda, so the manager is read when called rather than when the
     * bridge is built.
     */
    internal val hid = DeviceHidBridgeDelegate({ deviceHidBridgeEnv() })

    /**
     * Job handles for online work, kept here so they can be cancelled or replaced; each is null
     * until something stores a job.
     */
    internal var onlinePollingJob: Job? = null
    internal var onlineLifecycleJob: Job? = null
    internal var onlineStatusWatchJob: Job? = null

    internal val onlineOps = OnlineDeviceOps()

    override val online = OnlineManagerFacade(scope, onlineOps, { onlineManagerFacadeEnvironment() })

    internal val hazardOps = HazardDeviceOps()

    /**
     * The device and data lambdas read core on every call, so the facade sees the current device
     * rather than the one present at construction.
     */
    override val hazard = HazardManagerFacade(
        hazardOps = hazardOps,
        scope = scope,
        envProvider = { hazardManagerFacadeEnvironment() },
        currentDevice = { device },
        currentData = { data },
    )

    internal val configOps = ConfigWriteOps()

    private val config = ConfigPublicFacade(configOps, { configPublicFacadeEnvironment() })

    internal val eclOps = EclFileOps()

    internal val usbHostState = UsbHostStateOps()

    /**
     * The session-info lambda reads sessionOps at call time, so later session loads are visible to
     * the facade.
     */
    override val ecl = EclManagerFacade(
        eclOps,
        usbHostState,
        core,
        scope,
        { sessionOps.sessionInfosValue },
        { eclManagerFacadeEnvironment() },
    )

    /** Training/demo mode; see [TrainingDemoController]. */
    val trainingDemo = TrainingDemoController(this)

    /**
     * Monitoring counts for the active device only when enabled and an owner path is set, and then
     * either demo mode is on or the owner is the active USB HID path. For example, enabled with
     * owner "/a" and active "/b" gives false, but true once demo is on. A null owner always gives
     * false. Eagerly starts collecting at once in scope, and the value stays false until the
     * inputs emit.
     */
    override val onlineMonitoringActiveForActiveDevice: StateFlow<Boolean> = combine(
        trainingDemo.isActive,
        online.onlineMonitoringEnabled,
        online.onlineMonitoringOwnerHidPath,
        usbHostState.activeUsbHidPath,
    ) { demo, enabled, owner, active ->
        enabled && owner != null && (demo || owner == active)
    }.stateIn(scope, SharingStarted.Eagerly, false)

    override val legacy = LegacyManagerFacade(scope, legacyOps, { legacyManagerFacadeEnvironment() })

    /**
     * The private config facade is reachable from outside only through this instrument facade.
     */
    override val instrument = DeviceInstrumentFacade(scope, hid, config, { deviceInstrumentFacadeEnvironment() })

    override var device: Device?
        get() = core.device
        /**
         * The internal setter lets only this module replace the device, and it writes straight
         * through to core.
         */
        internal set(value) {
            core.device = value
        }

    override var data: DeviceData?
        get() = core.data
        internal set(value) {
            core.data = value
        }

    /**
     * Internal mutable view of the same flow that dataFlow exposes read-only; the other underscore
     * pairs below follow the same pattern.
     */
    internal val _dataFlow: MutableStateFlow<DeviceData?> get() = core.dataFlow

    override val dataFlow: StateFlow<DeviceData?> get() = core.dataFlow

    var dataBuilder: DeviceData.Builder?
        get() = core.dataBuilder
        internal set(value) {
            core.dataBuilder = value
        }

    var isLoading: Boolean
        get() = core.isLoading
        internal set(value) {
            core.isLoading = value
        }

    internal val _isLoadingState: MutableStateFlow<Boolean> get() = core.isLoadingState

    override val isLoadingState: StateFlow<Boolean> get() = core.isLoadingState

    internal val _loadingProgress: MutableStateFlow<LoadingProgress> get() = core.loadingProgress

    override val loadingProgress: StateFlow<LoadingProgress> get() = core.loadingProgress

    internal val _lastMeasure: MutableStateFlow<LastMeasure?> get() = core.lastMeasure

    override val lastMeasure: StateFlow<LastMeasure?> get() = core.lastMeasure

    internal val _deviceTime: MutableStateFlow<Instant?> get() = core.deviceTime

    override val deviceTime: StateFlow<Instant?> get() = core.deviceTime

    /**
     * Reads and writes pass straight through to core, so any ops holding core see the same serial.
     */
    internal var hostSessionDataDeviceSerial: Int?
        get() = core.hostSessionDataDeviceSerial
        set(value) {
            core.hostSessionDataDeviceSerial = value
        }

    /**
     * Connection and HID path callbacks are handled entirely by the instrument facade.
     */
    override fun didConnectDevice() = instrument.didConnectDevice()

    override fun didDisconnectDevice() = instrument.didDisconnectDevice()

    /**
     * The answer comes from the legacy facade.
     */
    override fun shouldDeferGetFullInfoAfterUsbAttach(): Boolean =
        legacy.shouldDeferGetFullInfoAfterUsbAttach()

    override fun usbHidPathsChanged(paths: List<String>) = instrument.usbHidPathsChanged(paths)

    override fun activeHidSwitched() = instrument.activeHidSwitched()

    /**
     * The training and demo callbacks forward to trainingDemo.
     */
    override val trainingDemoIsActive: StateFlow<Boolean> get() = trainingDemo.isActive

    override fun exitTrainingDemo() = trainingDemo.exit()

    override fun refreshTrainingDemoClock() = trainingDemo.refreshClock()

    override fun ensureTrainingDemoPresentation() = trainingDemo.ensurePresentation()

    /**
     * Read from core on every access, not cached here.
     */
    override val devicePresentationRevision get() = core.devicePresentationRevision
}
