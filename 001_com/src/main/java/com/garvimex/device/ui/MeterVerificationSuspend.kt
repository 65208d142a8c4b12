/*
 * Runs a meter verification check for a device and publishes the outcome into Compose states owned
 * by the caller, so the UI can show progress, a summary or a localized error.
 */
package com.garvimex.device.ui

import androidx.compose.runtime.MutableState
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.verification.FgisMeterVerification
import com.garvimex.verification.MeterVerificationOutcome
import com.garvimex.verification.MeterVerificationSummary

/**
 * Тело операции проверки поверки. Стейты верификации передаются параметрами;
 * флаг занятости снимается в любом случае, в том числе при исключении.
 */
internal suspend fun meterVerificationSuspend(
    device: Device,
    appLang: AppLanguage,
    verificationBusy: MutableState<Boolean>,
    verificationSummary: MutableState<MeterVerificationSummary?>,
    verificationError: MutableState<String?>,
) {
    verificationBusy.value = true
    try {
        val r = FgisMeterVerification.check(device)
        when (r) {
            is MeterVerificationOutcome.Failure -> {
                // Failure clears any earlier summary, so a stale result is not shown next to the
                // new error.
                verificationSummary.value = null
                // Only RU picks the Russian text; every other language gets the English message.
                verificationError.value = if (appLang == AppLanguage.RU) r.messageRu else r.messageEn
            }
            is MeterVerificationOutcome.Success -> {
                verificationError.value = null
                verificationSummary.value = r.summary
            }
        }
    } finally {
        verificationBusy.value = false
    }
}
