/*
 * Names each auto-save stage: idle, three work steps, four results.
 */
package com.garvimex.connect

enum class ConnectAutoSavePhase {
    Idle,
    Downloading,
    SavingEcl,
    Exporting,
    Succeeded,
    Partial,
    Failed,
    Skipped,
}
