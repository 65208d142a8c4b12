package com.garvimex.device.masswrite

/**
 * Фаза сеанса массовой записи. Idle — по умолчанию в MassConfigWriteUiState; Running, Paused,
 * WaitingAttach и AwaitingDecision считаются активными, Done, Stopped и Failed — итоговыми.
 */
enum class MassConfigWritePhase {
    Idle,
    Running,
    Paused,
    WaitingAttach,
    AwaitingDecision,
    Done,
    Stopped,
    Failed,
}
