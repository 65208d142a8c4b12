package com.garvimex.device.masswrite

/**
 * Phase of a mass write session. Idle is the default in MassConfigWriteUiState; Running, Paused,
 * WaitingAttach and AwaitingDecision count as active, Done, Stopped and Failed as final.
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
