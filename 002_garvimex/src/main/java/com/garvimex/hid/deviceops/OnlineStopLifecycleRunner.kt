package com.garvimex.hid.deviceops

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Online-stop lifecycle runner:
 * - выставляет lifecycle-state до вызова остановки устройства;
 * - выполняет UI-state branching и единый вызов stopWithDeviceOff;
 * - не зависит от Compose state напрямую.
 */
@StabilityInferred(parameters = 1)
object OnlineStopLifecycleRunner {

    suspend fun stop(
        env: OnlineStopLifecycleEnvironment,
        switchToOff: Boolean,
        awaitDeviceOff: Boolean,
        passiveStop: Boolean = false,
    ) {
        // During the training demo nothing changes, not even the last-stop flag.
        if (env.isTrainingDemoActive()) return
        // On every remaining branch the flag is recorded and monitoring and polling are halted.
        env.setLastStopRequestedOff(switchToOff)
        env.disableMonitoring()
        env.cancelPolling()
        if (passiveStop) {
            // Пассивная остановка: только сброс флагов паузы, устройство не трогаем.
            env.clearUiPauseFlags()
            env.recomputePhase()
            return
        }
        if (!switchToOff) {
            env.enterUiPauseWithDeviceOn()
            env.recomputePhase()
            return
        }
        // UI state and phase are updated before the device-off command is sent.
        env.clearUiPauseAndMarkSaved()
        env.recomputePhase()
        OnlineStopRunner.stopWithDeviceOff(env.stopWithOffEnv())
    }
}
