package com.garvimex.device

import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.hid.LoadingProgress
import com.garvimex.hid.deviceops.DeviceInstrumentFacade
import com.garvimex.hid.deviceops.EclManagerFacade
import com.garvimex.hid.deviceops.HazardManagerFacade
import com.garvimex.hid.deviceops.LegacyManagerFacade
import com.garvimex.hid.deviceops.OnlineManagerFacade
import com.garvimex.hid.deviceops.SessionStateFacade
import java.time.Instant
import kotlinx.coroutines.flow.StateFlow

/**
 * How screens and controllers reach the device; implemented by [com.garvimex.hid.DeviceManager].
 */
interface DeviceGateway {
    val sessions: SessionStateFacade
    val online: OnlineManagerFacade
    val hazard: HazardManagerFacade
    val ecl: EclManagerFacade
    val legacy: LegacyManagerFacade
    val instrument: DeviceInstrumentFacade

    val device: Device?
    val data: DeviceData?
    val dataFlow: StateFlow<DeviceData?>
    val isLoadingState: StateFlow<Boolean>
    val loadingProgress: StateFlow<LoadingProgress>
    val lastMeasure: StateFlow<LastMeasure?>
    val deviceTime: StateFlow<Instant?>
    val onlineMonitoringActiveForActiveDevice: StateFlow<Boolean>

    /** Changes when the same device's status or label changes. */
    val devicePresentationRevision: StateFlow<Long>

    val trainingDemoIsActive: StateFlow<Boolean>

    fun exitTrainingDemo()

    fun refreshTrainingDemoClock()

    fun ensureTrainingDemoPresentation()
}

/** The call form some callers use for [DeviceGateway.isLoadingState]. */
fun DeviceGateway.isLoadingState(): StateFlow<Boolean> = isLoadingState
