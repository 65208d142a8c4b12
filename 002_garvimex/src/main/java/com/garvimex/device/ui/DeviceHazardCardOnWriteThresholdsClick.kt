/*
 * Wraps the threshold-write action as a no-argument function object. It captures the UI state
 * holders, labels, localized messages, config and gateway that onWriteThresholdsClick needs.
 * Invoking it forwards every captured value unchanged, so the handler can be passed wherever a ()
 * -> Unit is expected.
 */
package com.garvimex.device.ui

import androidx.compose.runtime.MutableState
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceType

/**
 * MutableState holders are passed rather than their values, so onWriteThresholdsClick sees what
 * the threshold texts and enable flags hold when the click happens, not when this object was
 * built. The plain String labels, messages and appLang, by contrast, are fixed at construction.
 */
private class DeviceHazardCardOnWriteThresholdsClick(
    private val device: Device,
    private val isRht: Boolean,
    private val lowerEnabled: MutableState<Boolean>,
    private val upperEnabled: MutableState<Boolean>,
    private val lowerMainText: MutableState<String>,
    private val upperMainText: MutableState<String>,
    private val lowerRhText: MutableState<String>,
    private val upperRhText: MutableState<String>,
    private val tLoText: MutableState<String>,
    private val tHiText: MutableState<String>,
    private val upperTitle: String,
    private val mainLabel: String,
    private val rhLabel: String,
    private val timeLabel: String,
    private val lowerTitle: String,
    private val appLang: AppLanguage,
    private val saveStatus: MutableState<String>,
    private val showWriteThresholdsConfirm: MutableState<Boolean>,
    private val cfg: DeviceConfig,
    private val devType: DeviceType,
    private val writingThresholdsMessage: String,
    private val manager: DeviceGateway,
    private val sessionsClearedMessage: String,
    private val savedMessage: String,
    private val writeFailedMessage: String,
) : () -> Unit {
    override fun invoke() {
        // Named arguments guard the many same-typed String and MutableState parameters, since
        // passing them by position would still compile if two were swapped.
        onWriteThresholdsClick(
            device = device,
            isRht = isRht,
            lowerEnabled = lowerEnabled,
            upperEnabled = upperEnabled,
            lowerMainText = lowerMainText,
            upperMainText = upperMainText,
            lowerRhText = lowerRhText,
            upperRhText = upperRhText,
            tLoText = tLoText,
            tHiText = tHiText,
            upperTitle = upperTitle,
            mainLabel = mainLabel,
            rhLabel = rhLabel,
            timeLabel = timeLabel,
            lowerTitle = lowerTitle,
            appLang = appLang,
            saveStatus = saveStatus,
            showWriteThresholdsConfirm = showWriteThresholdsConfirm,
            cfg = cfg,
            devType = devType,
            writingThresholdsMessage = writingThresholdsMessage,
            manager = manager,
            sessionsClearedMessage = sessionsClearedMessage,
            savedMessage = savedMessage,
            writeFailedMessage = writeFailedMessage
        )
    }
}
