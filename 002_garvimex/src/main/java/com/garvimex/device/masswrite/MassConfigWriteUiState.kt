/*
 * Holds the mass-write wizard's whole screen state in one immutable value, where the phase decides
 * whether a run counts as active and whether the sheet is shown.
 */
package com.garvimex.device.masswrite

/** Состояние мастера массовой записи. */
data class MassConfigWriteUiState(
    val phase: MassConfigWritePhase = MassConfigWritePhase.Idle,
    val session: MassConfigWriteSession? = null,
    val currentDetail: String = "",
    val pendingError: MassConfigDeviceResult? = null,
    val bannerText: String = "",
    /** Открыт экран настройки. */
    val setupVisible: Boolean = false,
    /** Черновик из формы до подтверждения старта. */
    val pendingFormSnapshot: MassConfigTemplateSnapshot? = null,
    val pendingBaseName: String = "",
) {
    /**
     * Only Running, Paused, WaitingAttach and AwaitingDecision count as active.
     */
    val isActive: Boolean
        get() = phase == MassConfigWritePhase.Running ||
            phase == MassConfigWritePhase.Paused ||
            phase == MassConfigWritePhase.WaitingAttach ||
            phase == MassConfigWritePhase.AwaitingDecision

    /**
     * The sheet stays visible after Done, Stopped or Failed, while in Idle it shows only when
     * setupVisible is true.
     */
    val sheetVisible: Boolean
        get() = setupVisible || isActive ||
            phase == MassConfigWritePhase.Done ||
            phase == MassConfigWritePhase.Stopped ||
            phase == MassConfigWritePhase.Failed
}
