package com.garvimex.hid.deviceops

import com.garvimex.TrKey
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.scheduleReferenceTime
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionCatalogReadResult
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.UsbCommands
import com.garvimex.logging.AppLogger
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Фасад Device Operations:
 * - вызывает узкие фасады конфигурации ([isConfigWriteAllowed], [writeConfig])
 * - делегирует остальные HID/USB операции в ops-объекты и [hid].
 */
class DeviceInstrumentFacade(
    private val scope: CoroutineScope,
    private val hid: DeviceHidBridgeDelegate,
    private val config: ConfigPublicFacade,
    private val envProvider: () -> DeviceInstrumentFacadeEnvironment,
) {
    /**
     * Handle of the most recent full-info read; it is read and replaced only inside coroutines
     * launched on Dispatchers.Main.immediate in getFullInfo, and cancelled by
     * cancelReadsForTraining.
     */
    private var fullInfoJob: Job? = null
    private var sessionsLoadJob: Job? = null
    private var usbIdentityProbeJob: Job? = null
    /**
     * Set by getDeviceTime before it schedules TIME_GET and cleared by the runner's completion
     * lambda, so at most one time read started here is in flight at once, forced or not.
     */
    private val deviceTimeReadInFlight = AtomicBoolean(false)
    private val sessionsLoadInFlight = AtomicBoolean(false)
    /**
     * Incremented for every started sessions load, so onComplete can tell whether its load is
     * still the latest one.
     */
    private var sessionsLoadToken: Long = 0L
    /**
     * Backing flow for sessionsLoadRunning; it is set true only after a job is returned, and set
     * false on completion of the latest load, on a null job, or on user cancel.
     */
    private val _sessionsLoadRunning = MutableStateFlow(false)
    /** True while the [getSessions] load is running. */
    val sessionsLoadRunning: StateFlow<Boolean> = _sessionsLoadRunning
    private companion object {
        /**
         * Minimum gap between non-forced TIME_GET reads.
         */
        const val DEVICE_TIME_BACKGROUND_MIN_INTERVAL_MS = 10_000L
    }
    /**
     * Stamp of the last scheduled TIME_GET in wall-clock ms; it starts at 0, so the first
     * non-forced call always passes the interval check.
     */
    @Volatile
    private var lastDeviceTimeReadAtMs: Long = 0L

    val configWriteInProgress: StateFlow<Boolean> get() = config.writeInProgress
    /**
     * Both reads and writes go to the config facade; this class keeps no copy of the error.
     */
    var lastConfigWriteError: String?
        get() = config.lastConfigWriteError
        set(value) { config.setLastConfigWriteError(value) }
    internal fun isFullInfoReadRunning(): Boolean = fullInfoJob?.isActive == true

    // --- Connection / lifecycle / reset ---
    fun stop() = UsbTransportOps.stop(envProvider().usbTransportEnv)

    /**
     * Each call reads a fresh environment from envProvider, so the transport ops always see the
     * current bindings.
     */
    fun resetTransport() = UsbTransportOps.resetTransport(envProvider().usbTransportEnv)

    /** Сброс хостового состояния устройства. */
    fun resetDevice() = DeviceConnectOps.resetHostState(envProvider().deviceResetEnv)

    // --- Device health (TIME/STATUS) ---
    fun getDeviceTime(force: Boolean = false) {
        val env = envProvider()
        val now = System.currentTimeMillis()
        // Example: a read scheduled at 100_000 ms and a non-forced call at 105_000 ms gives 5_000
        // < 10_000, so the call returns. force skips only this check, not the in-flight check
        // below.
        if (!force && now - lastDeviceTimeReadAtMs < DEVICE_TIME_BACKGROUND_MIN_INTERVAL_MS) {
            return
        }
        if (!deviceTimeReadInFlight.compareAndSet(false, true)) {
            AppLogger.info("TopBarPoll", "skip TIME_GET: previous request is still running")
            return
        }
        // The stamp is taken when the read is scheduled, not when it finishes, so even a failed
        // read holds off non-forced calls for the full interval.
        lastDeviceTimeReadAtMs = now
        AppLogger.info("TopBarPoll", "schedule TIME_GET force=$force")
        // The trailing lambda frees the in-flight flag; until it runs, later calls are skipped and
        // logged.
        DeviceTimeLaunchRunner.launchRead(scope, env.deviceTimeLaunchEnv, force) {
            deviceTimeReadInFlight.set(false)
            AppLogger.info("TopBarPoll", "finish TIME_GET")
        }
    }

    fun setDeviceTime(onFinished: ((Boolean) -> Unit)? = null) {
        val env = envProvider()
        DeviceTimeLaunchRunner.launchSet(scope, env.deviceTimeLaunchEnv, onFinished)
    }

    fun clearDeviceSessions(onFinished: ((Boolean) -> Unit)? = null) {
        val env = envProvider()
        ClearDeviceSessionsLaunchRunner.launch(
            scope = scope,
            device = env.currentDevice(),
            runBlocking = env.clearDeviceSessionsBlocking,
            onFinished = onFinished,
        )
    }

    /**
     * The default device is taken when the call is made, and the clear flow runs on
     * Dispatchers.Default so the caller's thread is not blocked.
     */
    suspend fun clearDeviceSessionsBlocking(
        device: Device? = envProvider().currentDevice(),
    ): Boolean = withContext(Dispatchers.Default) {
        val env = envProvider()
        ClearDeviceSessionsFlow.run(env.clearDeviceSessionsEnv, device)
    }

    fun getStatus() {
        val env = envProvider()
        DeviceStatusReadOps.refreshFromHid(env.deviceStatusReadEnv)
    }

    suspend fun refreshStatus() {
        // CancellationException is rethrown so cancelling the caller still stops it; any other
        // failure of the status read is only logged at debug level and swallowed.
        try {
            withContext(Dispatchers.IO) { getStatus() }
        } catch (ce: CancellationException) {
            throw ce
        } catch (ex: Exception) {
            AppLogger.debug("Device", "GET_STATUS failed: ${ex.message}")
        }
    }

    // --- Config / adjust ---
    fun isConfigWriteAllowed(): Boolean = config.isConfigWriteAllowed()

    fun writeConfig(): Boolean = config.writeConfig()

    internal fun writeConfig(
        device: Device,
        edit: (DeviceConfig) -> Unit,
    ): Boolean = config.writeConfig(device, edit)

    /**
     * Builds the hooks that the config facade calls: a session clear through
     * ClearDeviceSessionsFlow, and a schedule check against the device clock.
     */
    suspend fun writeEditedConfig(
        device: Device,
        periodSeconds: Int,
        clearSessionsConfirmed: Boolean,
        validateSchedule: ((Instant) -> TrKey?)? = null,
        edit: (DeviceConfig) -> Unit,
    ): DeviceConfig? = config.writeEditedConfig(
        device = device,
        periodSeconds = periodSeconds,
        clearSessionsConfirmed = clearSessionsConfirmed,
        clearSessions = { device ->
            ClearDeviceSessionsFlow.run(envProvider().clearDeviceSessionsEnv, device)
        },
        validateSchedule = {
            if (validateSchedule == null) {
                // With no validator the check passes without asking the device for its time.
                null
            } else {
                // Any exception from the TIME_GET exchange or from parsing collapses to null,
                // which is then reported as CONFIG_VALIDATE_NEED_DEVICE_TIME instead of being
                // thrown.
                val deviceClock = runCatching {
                    DeviceTimeOps.parseTimeGetInstantOrNull(perform(makeReport(UsbCommands.TIME_GET)))
                }.getOrNull()
                if (deviceClock == null) {
                    TrKey.CONFIG_VALIDATE_NEED_DEVICE_TIME
                } else {
                    // The validator gets the reference time derived from the device clock by
                    // scheduleReferenceTime, not the host's clock.
                    validateSchedule(scheduleReferenceTime(deviceClock))
                }
            }
        },
        edit = edit,
    )

    fun refreshAdjustFromDevice(): Boolean = config.refreshAdjustFromDevice()

    fun writeAdjust(payload: ByteArray): Boolean = config.writeAdjust(payload)

    // --- Read info / data ---
    fun getFullInfo() {
        // Launching on Main.immediate keeps every read and write of fullInfoJob on one thread;
        // nothing is started while the training demo is active.
        scope.launch(Dispatchers.Main.immediate) {
            val env = envProvider()
            if (env.usbPathStateEnv.isTrainingDemoActive()) {
                return@launch
            }
            // The runner gets a lambda that cancels whatever job is stored at that moment, and the
            // job it returns replaces the stored handle.
            fullInfoJob = DeviceFullInfoLaunchRunner.launch(
                scope = scope,
                cancelPrevious = {
                    fullInfoJob?.cancel()
                },
                runSuspend = env.getFullInfoSuspend,
            )
        }
    }

    suspend fun getFullInfoSuspend() {
        val env = envProvider()
        DeviceFullInfoRunner.run(
            env.deviceFullInfoEnv,
        )
    }

    /**
     * Stops every background read this class tracks: full info, the USB identity probe and the
     * sessions load.
     */
    internal fun cancelReadsForTraining() {
        fullInfoJob?.cancel()
        usbIdentityProbeJob?.cancel()
        cancelSessionsLoad()
    }

    fun getSessions(
        withData: Boolean = false,
        selectedSessionIndexes: Set<Int>? = null,
        forceRefresh: Boolean = false,
    ) {
        // During a config write the request is dropped silently, without logging and without
        // touching the load flags.
        if (configWriteInProgress.value) return
        // Принудительный перезапуск: отменяем предыдущую загрузку и сбрасываем флаг,
        // иначе новый вызов не стартует.
        val previousJob = sessionsLoadJob
        if (forceRefresh) {
            previousJob?.cancel()
            // Clearing the flag here lets the compareAndSet below succeed even while the cancelled
            // job is still winding down. Only a previous job that has not yet completed is passed
            // on to the runner.
            sessionsLoadInFlight.set(false)
        }
        if (!sessionsLoadInFlight.compareAndSet(false, true)) {
            AppLogger.info(
                "SessionLoad",
                "skip getSessions: previous load still running " +
                    "(withData=$withData forceRefresh=$forceRefresh selected=${selectedSessionIndexes?.size})",
            )
            return
        }
        val env = envProvider()
        // Example: load A gets token 1 and a forced load B gets token 2; when cancelled A
        // completes, 1 != 2, so A leaves B's flags alone.
        val token = ++sessionsLoadToken
        val job = SessionGetLaunchRunner.launch(
            scope = scope,
            launchEnv = env.sessionGetEnv,
            withData = withData,
            selectedSessionIndexes = selectedSessionIndexes,
            forceRefresh = forceRefresh,
            currentDevice = env.currentDevice,
            onComplete = {
                if (token == sessionsLoadToken) {
                    sessionsLoadInFlight.set(false)
                    _sessionsLoadRunning.value = false
                }
            },
            previousJob = previousJob?.takeIf { !it.isCompleted },
        )
        // A null job means the runner started nothing, so both flags are released here because no
        // onComplete will follow.
        if (job == null) {
            sessionsLoadInFlight.set(false)
            _sessionsLoadRunning.value = false
        } else {
            sessionsLoadJob = job
            _sessionsLoadRunning.value = true
        }
    }

    /**
     * Only the running flow is cleared here; sessionsLoadInFlight stays set until the job's
     * onComplete runs with the current token.
     */
    fun cancelSessionsLoad() {
        val job = sessionsLoadJob ?: return
        if (job.isActive) {
            AppLogger.info("SessionLoad", "sessions load cancelled by user")
            job.cancel()
            _sessionsLoadRunning.value = false
        }
    }

    /**
     * Suspend entry point that applies a sessions load through SessionLoadApplyRunner with the
     * given options; forceRefresh defaults to false.
     */
    suspend fun loadSessionsDataImpl(
        withData: Boolean,
        selectedSessionIndexes: Set<Int>?,
        forceRefresh: Boolean = false,
    ) {
        val env = envProvider()
        SessionLoadApplyRunner.apply(
            env.sessionLoadApplyEnv,
            withData = withData,
            selectedSessionIndexes = selectedSessionIndexes,
            forceRefresh = forceRefresh,
        )
    }

    /**
     * Triggers one measurement and returns the last measure, or null as decided by
     * DeviceMeasureOps.
     */
    suspend fun oneMeasureAndReadLastMeasure(): LastMeasure? {
        val env = envProvider()
        return DeviceMeasureOps.oneMeasureAndReadLast(env.deviceMeasureEnv)
    }

    /**
     * Same measure cycle, but it returns the raw unsigned 16-bit channel values paired with a
     * Long, or null.
     */
    suspend fun oneMeasureAndReadLastRawU16Channels(): Pair<Long, IntArray>? {
        val env = envProvider()
        return DeviceMeasureOps.oneMeasureAndReadLastRawU16(env.deviceMeasureEnv)
    }

    // --- Connect / usb path / transport ---
    fun didConnectDevice() {
        scope.launch(Dispatchers.Main.immediate) {
            val env = envProvider().deviceConnectEnv
            // When the environment asks to defer the connect for training, the connect handling is
            // skipped entirely for this event.
            if (env.deferUsbConnectForTraining()) {
                return@launch
            }
            DeviceConnectOps.onUsbConnect(env)
        }
    }

    fun didDisconnectDevice() {
        scope.launch(Dispatchers.Main.immediate) {
            DeviceConnectOps.onUsbDisconnect(envProvider().deviceDisconnectEnv)
        }
    }

    /**
     * Path updates are applied on the main dispatcher in the order the calls arrive.
     */
    fun usbHidPathsChanged(paths: List<String>) {
        scope.launch(Dispatchers.Main.immediate) {
            UsbPathStateOps.applyPathsChanged(envProvider().usbPathStateEnv, paths)
        }
    }

    /**
     * The environment is captured at call time, so the delayed probe uses the bindings from the
     * moment of the request.
     */
    fun requestUsbPathIdentityProbe(paths: List<String>) {
        val env = envProvider()
        if (env.usbPathStateEnv.isTrainingDemoActive()) {
            return
        }
        // An empty list is ignored and leaves any probe that is already running untouched.
        if (paths.isEmpty()) return
        // Cancelling the earlier probe before the delay makes calls less than 350 ms apart
        // collapse into a single probe of the latest paths.
        usbIdentityProbeJob?.cancel()
        usbIdentityProbeJob = scope.launch {
            // Короткая задержка перед опросом идентификаторов путей.
            delay(350)
            UsbPathIdentityProbe.enrichMissing(
                paths = paths,
                currentHints = env.usbPathStateEnv.hints(),
                refreshAllStatuses = true,
                updateHint = env.usbPathStateEnv.updateHint,
                updateStatus = env.usbPathStateEnv.updateStatus,
                updateSessionsCount = env.usbPathStateEnv.updateSessionCount,
            )
        }
    }

    fun activeHidSwitched() {
        scope.launch(Dispatchers.Main.immediate) {
            val env = envProvider()
            if (env.deviceConnectEnv.deferUsbConnectForTraining()) {
                return@launch
            }
            ActiveHidSwitchOps.onActiveHidSwitched(env.activeHidSwitchEnv)
        }
    }

    suspend fun switchActiveUsbDeviceSuspend(path: String): Boolean {
        // Returns false without trying a switch while a config write is in progress.
        if (configWriteInProgress.value) return false
        val env = envProvider()
        return UsbSwitchRunner.switchActive(env.usbSwitchEnv, path)
    }

    // --- HID bridge ---
    fun getDeviceData(
        sessionsToRead: List<com.garvimex.device.data.SessionInfo>,
        onProgress: (sessionIndex: Int, sessionTotal: Int, bytesRead: Int, sessionTotalBytes: Int) -> Unit
    ) = hid.getDeviceData(sessionsToRead, onProgress)

    /**
     * This method and the ones below pass straight through to the HID bridge, adding no locking or
     * threading of their own.
     */
    fun perform(report: List<Byte>): ByteArray = hid.perform(report)

    fun readSessionInfos(device: Device): List<SessionInfo> = hid.readSessionInfos(device)

    fun readSessionCatalog(device: Device): SessionCatalogReadResult = hid.readSessionCatalog(device)

    fun readAdjustPayload(): ByteArray = hid.readAdjustPayload()

    fun makeReport(command: UsbCommands): List<Byte> = hid.makeReport(command)

    /**
     * offset defaults to 0, so the two-argument form builds a report starting at offset 0 with the
     * given count.
     */
    fun makeReport(command: UsbCommands, count: Int, offset: Int = 0): List<Byte> =
        hid.makeReport(command, count, offset)

    fun clearMftLikeLegacy(): Unit = hid.clearMftLikeLegacy()

    fun eraseFlashLikeLegacy(): Unit = hid.eraseFlashLikeLegacy()

    fun clearHostMeasurementCaches() {
        HostMeasurementCacheOps.clear(envProvider().hostMeasurementCacheEnv)
    }

    /**
     * Blocking variant that runs on the caller's thread, unlike the launched setDeviceTime.
     */
    fun setDeviceTimeBlocking() {
        LegacyHidBlockingOps.setDeviceTime(envProvider().legacyHidBlockingEnv)
    }

    fun resetDeviceHidBlocking() {
        LegacyHidBlockingOps.resetDevice(envProvider().legacyHidBlockingEnv)
    }
}
