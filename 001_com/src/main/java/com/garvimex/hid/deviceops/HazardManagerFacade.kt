/*
 * Exposes hazard state and actions through one object. The state flows and simple setters pass
 * straight to a HazardUiFacade built over the given HazardDeviceOps. Config writes and latch
 * clearing go to launch runners or write flows, which take their environment from envProvider. The
 * device, the data and the environment are read through lambdas at each call, so every action sees
 * the values current at that moment, not those from construction.
 */
package com.garvimex.hid.deviceops

import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.HazardThreshold
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** Violation thresholds, hazard latch alert and reports tab focus. */
class HazardManagerFacade(
    private val hazardOps: HazardDeviceOps,
    private val scope: CoroutineScope,
private val envProvider: () -> HazardManagerFacadeEnvironment,
    private val currentDevice: () -> Device?,
    private val currentData: () -> DeviceData?,
) {
    /**
     * Created once per facade. The three flows below are its flows, so collectors see the updates
     * made through the setters of this class.
     */
    private val ui = HazardUiFacade(hazardOps)

    val chartViolationThresholds: StateFlow<List<HazardThreshold>> = ui.chartViolationThresholds
    val pendingHazardLatchAlert: StateFlow<HazardLatchOps.Alert?> = ui.pendingHazardLatchAlert
    val reportFocusViolationsTab: StateFlow<Boolean> = ui.reportFocusViolationsTab

    fun setChartViolationThresholds(thresholds: List<HazardThreshold>) =
        ui.setChartViolationThresholds(thresholds)

    fun dismissHazardLatchAlert() = ui.dismissHazardLatchAlert()

    fun requestReportViolationsTab() = ui.requestReportViolationsTab()

    fun consumeReportViolationsTabFocus(): Boolean = ui.consumeReportViolationsTabFocus()

    fun syncViolationThresholdsFromDeviceConfig() {
        ui.syncViolationThresholdsFromDeviceConfig(currentDevice())
    }

    /**
     * The default language is read from UiLanguagePrefs at each call, so a language change applies
     * on the next refresh without passing lang.
     */
    fun refreshHazardLatchAlert(lang: AppLanguage = UiLanguagePrefs.language()) {
        ui.refreshHazardLatchAlert(currentDevice(), currentData(), lang)
    }

    /**
     * This variant does not suspend. It hands the work to HazardConfigWriteLaunchRunner in the
     * facade's scope and reports the outcome through onFinished when one is given. Sessions are
     * not cleared unless clearSessions is true.
     */
    fun writeHazardConfigWithSessionClear(
        clearSessions: Boolean = false,
        onFinished: ((Boolean) -> Unit)? = null,
    ) {
        val env = envProvider()
        HazardConfigWriteLaunchRunner.launch(
            scope = scope,
            env = env.hazardConfigWriteLaunchEnv,
            clearSessions = clearSessions,
            onFinished = onFinished,
        )
    }

    /**
     * Suspending counterparts that return the write flow's Boolean directly. The latch-only and
     * session-clear variants both use the same hazardConfigWriteEnv.
     */
    suspend fun writeHazardConfigLatchOnlyBlocking(): Boolean =
        envProvider().let { env ->
            HazardConfigWriteFlow.writeLatchOnly(env.hazardConfigWriteEnv)
        }

    suspend fun writeHazardConfigWithSessionClearBlocking(): Boolean =
        envProvider().let { env ->
            HazardConfigWriteFlow.writeWithSessionClear(env.hazardConfigWriteEnv)
        }

    fun clearHazardLatchOnDevice(onDone: ((Boolean) -> Unit)? = null) {
        val env = envProvider()
        HazardLatchClearLaunchRunner.launch(
            scope = scope,
            env = env.hazardLatchClearLaunchEnv,
            onDone = onDone,
        )
    }
}
