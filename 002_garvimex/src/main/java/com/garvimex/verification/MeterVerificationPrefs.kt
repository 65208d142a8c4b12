/*
 * Returns one fixed search URL; no stored setting can change it.
 */
package com.garvimex.verification

/** Базовый URL поиска ФИФ. */
object MeterVerificationPrefs {
    private const val DEFAULT_BASE = "https://fgis.gost.ru/fundmetrology/cm/xcdb/vri/select"

    fun baseUrl(): String = DEFAULT_BASE
}
