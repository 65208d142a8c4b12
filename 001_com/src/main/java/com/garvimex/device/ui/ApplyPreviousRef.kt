/*
 * Adapts a form state's applyPrevious into a function taking a LastConfigStore entry.
 */
package com.garvimex.device.ui

import com.garvimex.device.LastConfigStore

private class ApplyPreviousRef(
    private val receiver: DeviceConfigFormState
) : (LastConfigStore.Entry) -> Unit {
    override fun invoke(p1: LastConfigStore.Entry) { receiver.applyPrevious(p1) }
}
