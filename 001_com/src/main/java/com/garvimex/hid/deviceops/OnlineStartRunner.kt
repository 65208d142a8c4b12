/*
 * Starts online monitoring for the active HID device by choosing between early exits, a fresh
 * enable and resuming an already enabled session. The runner holds no state of its own and only
 * orders calls on OnlineStartEnvironment. A training demo or a mass config write returns before
 * any waiting. Otherwise it waits for lifecycle idle, sets the poll interval and requires an
 * active path. Both success branches then hydrate, launch polling, refresh the last measure and
 * recompute the phase, in that order.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus
import com.garvimex.hid.OnlineMonitoringStartResult
import com.garvimex.logging.AppLogger

/**
 * Сценарий входа в онлайн-мониторинг: resolve интервала, ветка
 * enableOn/alreadyEnabled/unable, гидрация сессии и запуск polling-джоба
 * без ожидания первого опроса.
 */
object OnlineStartRunner {
    suspend fun start(env: OnlineStartEnvironment): OnlineMonitoringStartResult {
        if (env.isTrainingDemoActive()) {
            env.recomputePhase()
            return OnlineMonitoringStartResult.Success
        }
        if (env.isMassConfigWriteActive()) {
            AppLogger.info("Online", "startOnlineMonitoring blocked: mass config write active")
            return OnlineMonitoringStartResult.CouldNotEnableOn
        }
        env.awaitLifecycleIdle()
        // A missing device or config gives a period of 0, which is still passed to
        // resolvePollIntervalSec.
        val devicePeriod = env.currentDevice()?.config?.periodSeconds ?: 0
        val effective =
            OnlineMonitoringLogic.resolvePollIntervalSec(devicePeriod, env.requestedIntervalSec())
        env.setPollInterval(effective)
        val pathNow = env.activeHidPath() ?: return OnlineMonitoringStartResult.CouldNotEnableOn
        if (!env.isMonitoringEnabled()) {
            val dev = env.currentDevice()
            // Monitoring is enabled only when the device already reports ON; any other status, or
            // no device, gives CouldNotEnableOn.
            if (dev?.status == DeviceStatus.ON) {
                env.setLastStopRequestedOff(false)
                env.enableMonitoring(pathNow)
                env.hydrateCurrentSession()
                env.launchPolling()
                env.refreshLastMeasure()
                env.recomputePhase()
                return OnlineMonitoringStartResult.Success
            }
            return OnlineMonitoringStartResult.CouldNotEnableOn
        }
        // When monitoring is already on, it must belong to the active path; otherwise the runner
        // returns ConflictingOwner without touching polling.
        if (env.ownerHidPath() != pathNow) {
            AppLogger.warn(
                "Online",
                "startOnlineMonitoring: owner mismatch active=$pathNow owner=${env.ownerHidPath()}",
            )
            return OnlineMonitoringStartResult.ConflictingOwner
        }
        env.hydrateCurrentSession()
        env.launchPolling()
        env.refreshLastMeasure()
        env.recomputePhase()
        return OnlineMonitoringStartResult.Success
    }
}
