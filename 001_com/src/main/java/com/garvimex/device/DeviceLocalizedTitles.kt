package com.garvimex.device

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs

/** Device mode name in [language] (by default, from the settings). */
fun DeviceStatus.localizedTitle(language: AppLanguage = UiLanguagePrefs.language()): String =
    I18n.string(
        language,
        when (this) {
            DeviceStatus.ON -> TrKey.DEVICE_STATUS_ON
            DeviceStatus.OFF -> TrKey.DEVICE_STATUS_OFF
            DeviceStatus.WAIT -> TrKey.DEVICE_STATUS_WAIT
            DeviceStatus.ERROR -> TrKey.DEVICE_STATUS_ERROR
            DeviceStatus.UNKNOWN -> TrKey.DEVICE_STATUS_UNKNOWN
        },
    )

fun localizedTitle(status: DeviceStatus): String = status.localizedTitle()

/** Recording type name in [language]. */
fun DeviceConfig.RecordType.localizedTitle(language: AppLanguage = UiLanguagePrefs.language()): String =
    I18n.string(
        language,
        when (this) {
            DeviceConfig.RecordType.REWRITE_CYCLIC -> TrKey.RECORD_TYPE_CYCLIC
            DeviceConfig.RecordType.WHILE_NOT_FULL -> TrKey.RECORD_TYPE_WHILE_NOT_FULL
            DeviceConfig.RecordType.UNKNOWN -> TrKey.RECORD_TYPE_UNKNOWN
        },
    )

/** Start mode name in [language]. */
fun DeviceConfig.StartType.localizedTitle(language: AppLanguage = UiLanguagePrefs.language()): String =
    I18n.string(
        language,
        when (this) {
            DeviceConfig.StartType.TIME -> TrKey.START_TYPE_TIME
            DeviceConfig.StartType.BUTTON -> TrKey.START_TYPE_BUTTON
            DeviceConfig.StartType.UNKNOWN -> TrKey.START_TYPE_UNKNOWN
        },
    )

fun localizedTitle(startType: DeviceConfig.StartType): String = startType.localizedTitle()
