/*
 * UI state for mass config writing, holding the current phase, an optional session, status text, a
 * pending per-device error and an optional setup form, from which the visibility flags below are
 * derived.
 */
package com.garvimex.device.masswrite

import com.garvimex.device.ui.DeviceConfigFormState

internal data class MassConfigWriteUiState(
    val phase: MassConfigWritePhase = MassConfigWritePhase.Idle,
    val session: MassConfigWriteSession? = null,
    val currentDetail: String = "",
    val pendingError: MassConfigDeviceResult? = null,
    val bannerText: String = "",
    val setupForm: DeviceConfigFormState? = null,
) {
    val setupVisible: Boolean get() = setupForm != null

    /**
     * Idle and the ending phases (Done, Stopped, Failed) are not active.
     */
    val isActive: Boolean
        get() = phase == MassConfigWritePhase.Running ||
            phase == MassConfigWritePhase.Paused ||
            phase == MassConfigWritePhase.WaitingAttach ||
            phase == MassConfigWritePhase.AwaitingDecision

    /**
     * The sheet shows while the setup form is open, while a run is active, or after it ends in
     * Done, Stopped or Failed; it hides only in Idle with no setup form.
     */
    val sheetVisible: Boolean
        get() = setupVisible ||
            isActive ||
            phase == MassConfigWritePhase.Done ||
            phase == MassConfigWritePhase.Stopped ||
            phase == MassConfigWritePhase.Failed
}
