/*
 * Fronts online monitoring by forwarding each call to a helper object, together with the matching
 * slice of an environment, while re-exposing the state flows owned by ops. The environment is
 * pulled from envProvider on every access, so each call sees whatever the provider returns at that
 * moment. Long-running work, meaning the stop lifecycle, the status watch and the polling loop, is
 * launched in scope, and the returned job is handed to the environment's assign callbacks. The
 * only state kept here is the throttle for last-measure refreshes.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus
import com.garvimex.hid.OnlineHistoryPoint
import com.garvimex.hid.OnlineMonitoringPhase
import com.garvimex.hid.OnlineMonitoringStartResult
import com.garvimex.logging.AppLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Online polling и lifecycle (ядро вынесено в [OnlineDeviceOps]).
 *
 * Конфигурация и доступ к соседним доменам — одним [OnlineManagerFacadeEnvironment], лениво через `() -> Env`.
 */
class OnlineManagerFacade(
    private val scope: CoroutineScope,
    val ops: OnlineDeviceOps,
    private val envProvider: () -> OnlineManagerFacadeEnvironment,
) {
    /**
     * Not cached: every read calls envProvider again, so a single method such as
     * stopOnlineMonitoring may obtain the environment more than once.
     */
    private val env: OnlineManagerFacadeEnvironment
        get() = envProvider()

    /**
     * Together with lastMeasureRefreshAtMs this gates refreshLastMeasure: the flag allows only one
     * request in flight, and the timestamp spaces accepted requests at least
     * LAST_MEASURE_BACKGROUND_MIN_INTERVAL_MS apart.
     */
    private val lastMeasureRefreshInFlight = AtomicBoolean(false)
    @Volatile private var lastMeasureRefreshAtMs: Long = 0L

    val onlineUiPaused: StateFlow<Boolean> get() = ops.onlineUiPaused
    val onlineMonitoringPhase: StateFlow<OnlineMonitoringPhase> get() = ops.onlineMonitoringPhase
    val onlineMonitoringEnabled: StateFlow<Boolean> get() = ops.onlineMonitoringEnabled
    val onlineMonitoringOwnerHidPath: StateFlow<String?> get() = ops.onlineMonitoringOwnerHidPath
    val onlinePollIntervalSec: StateFlow<Int> get() = ops.onlinePollIntervalSec
    val onlineHistory: StateFlow<List<OnlineHistoryPoint>> get() = ops.onlineHistory
    val onlineHistoryHydrating: StateFlow<Boolean> get() = ops.onlineHistoryHydrating

    fun refreshLastMeasure() {
        val now = System.currentTimeMillis()
        // The cheap time gate runs first and returns silently. For example, if the last accepted
        // refresh was at 5_000 ms and now is 12_000 ms, the gap is 7_000, which is below 10_000,
        // so nothing is scheduled.
        if (now - lastMeasureRefreshAtMs < LAST_MEASURE_BACKGROUND_MIN_INTERVAL_MS) return
        if (!lastMeasureRefreshInFlight.compareAndSet(false, true)) {
            AppLogger.info("TopBarPoll", "skip GET_MEASURE_LAST: previous request is still running")
            return
        }
        // The timestamp is recorded only after winning the flag, so a call rejected as still
        // running does not push back the next allowed refresh.
        lastMeasureRefreshAtMs = now
        AppLogger.info("TopBarPoll", "schedule GET_MEASURE_LAST")
        // The completion lambda clears the in-flight flag, which lets a later call pass the
        // compareAndSet check again.
        OnlineLastMeasureRefreshOps.launchRefresh(scope, env.lastMeasureRefreshEnv) {
            lastMeasureRefreshInFlight.set(false)
            AppLogger.info("TopBarPoll", "finish GET_MEASURE_LAST")
        }
    }

    /** Онлайн-режим устройства: см. [OnlineStatusOps.ensureOn]. */
    suspend fun ensureOnlineStatusOn(): Boolean = OnlineStatusOps.ensureOn(env.onlineStatusEnv)

    /** Онлайн-режим устройства: см. [OnlineStatusOps.ensureOff]. */
    suspend fun ensureOnlineStatusOff(): Boolean = OnlineStatusOps.ensureOff(env.onlineStatusEnv)

    /** Онлайн-режим устройства: см. [OnlineStatusOps.ensureWait]. */
    suspend fun ensureOnlineStatusWait(): Boolean = OnlineStatusOps.ensureWait(env.onlineStatusEnv)

    fun deviceStatusChangeNeedsRecordingConfirm(from: DeviceStatus, to: DeviceStatus): Boolean =
        OnlineMonitoringLogic.deviceStatusChangeNeedsRecordingConfirm(from, to)

    suspend fun applyDeviceStatusChange(target: DeviceStatus): Boolean =
        OnlineDeviceStatusChangeOps.apply(env.deviceStatusChangeEnv, target)

    fun setOnlinePollInterval(seconds: Int) {
        ops.setPollInterval(seconds)
    }

    fun clearOnlineHistory() {
        OnlinePhaseOps.clearHistoryAndRecompute(env.phaseEnv)
    }

    fun isMonitoringActiveForActiveDevice(): Boolean =
        OnlinePhaseOps.isMonitoringActiveForActiveDevice(env.phaseEnv)

    fun recomputeMonitoringPhase() {
        OnlinePhaseOps.recomputePhase(env.phaseEnv)
    }

    fun hasUnfinishedDeviceRecordingSession(): Boolean =
        OnlinePhaseOps.hasUnfinishedDeviceRecording(env.phaseEnv)

    fun shouldHighlightOnlineNavItem(): Boolean =
        OnlinePhaseOps.shouldHighlightOnlineNavItem(env.phaseEnv)

    /**
     * The default is read from ops when the call is made, so it reflects the latest value set
     * through setOnlinePollInterval.
     */
    suspend fun startOnlineMonitoring(intervalSec: Int = ops.pollIntervalSec): OnlineMonitoringStartResult {
        return OnlineStartRunner.start(env.onlineStartEnv(intervalSec))
    }

    fun stopOnlineMonitoring(
        switchToOff: Boolean = true,
        awaitDeviceOff: Boolean = false,
        passiveStop: Boolean = false,
    ) {
        // Returns without suspending. The launched stop job goes to assignLifecycleJob, while
        // stopOnlineMonitoringSuspend takes the same three flags but runs the stop in the caller's
        // coroutine.
        env.assignLifecycleJob(
            OnlineStopLaunchRunner.launch(
                scope = scope,
                env = env.stopLifecycleEnv,
                switchToOff = switchToOff,
                awaitDeviceOff = awaitDeviceOff,
                passiveStop = passiveStop,
            ),
        )
    }

    suspend fun stopOnlineMonitoringSuspend(
        switchToOff: Boolean = true,
        awaitDeviceOff: Boolean = false,
        passiveStop: Boolean = false,
    ) {
        OnlineStopLifecycleRunner.stop(env.stopLifecycleEnv, switchToOff, awaitDeviceOff, passiveStop)
    }

    /** Запускает фоновое наблюдение за статусом устройства. */
    fun launchDeviceStatusWatch() {
        // The current cancelStatusWatchJob function is passed to the runner as cancelExisting, and
        // the job it returns is handed to assignStatusWatchJob.
        env.assignStatusWatchJob(
            OnlineDeviceStatusWatchLaunchRunner.launch(
                scope = scope,
                cancelExisting = env.cancelStatusWatchJob,
                env = env.onlineStatusWatchEnv(),
            ),
        )
    }

    fun cancelDeviceStatusWatch() {
        env.cancelStatusWatchJob()
    }

    fun launchOnlinePollingLoop() {
        // The same pattern as the status watch: cancelPollingJob goes in as cancelBeforeLaunch,
        // and the returned job is stored through assignPollingJob.
        env.assignPollingJob(
            OnlinePollingLaunchRunner.launch(
                scope = scope,
                cancelBeforeLaunch = env.cancelPollingJob,
                env = env.onlinePollingEnv,
            ),
        )
    }

    private companion object {
        /**
         * This is the minimum gap between accepted refreshLastMeasure calls, in milliseconds,
         * which is 10 seconds.
         */
        const val LAST_MEASURE_BACKGROUND_MIN_INTERVAL_MS = 10_000L
    }
}
