/*
 * Wraps a snapshot's scheduleError as a function of the current instant, returning an optional
 * TrKey.
 */
package com.garvimex.device.ui

import com.garvimex.TrKey
import com.garvimex.device.masswrite.MassConfigTemplateSnapshot

import java.time.Instant

private class ScheduleErrorRef(
    private val receiver: MassConfigTemplateSnapshot
) : (Instant) -> TrKey? {
    override fun invoke(p1: Instant): TrKey? = receiver.scheduleError(p1)
}
