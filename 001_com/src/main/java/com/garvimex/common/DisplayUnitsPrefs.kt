package com.garvimex.common

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Value display settings: channel units, number of decimals and
 * showing derived channels (absolute humidity, dew point) on the Data, Chart and Online screens.
 */
object DisplayUnitsPrefs {
    private const val KEY_TEMPERATURE = "units.temperature"
    private const val KEY_PRESSURE_HPA = "units.pressureHpa"
    private const val KEY_PRESSURE_KGF = "units.pressureKgf"
    private const val KEY_VALUE_DECIMALS = "units.valueDecimals"

    private const val KEY_DATA_DERIVED_AH = "units.data.derivedAh"
    private const val KEY_DATA_DERIVED_DEW = "units.data.derivedDewPoint"
    private const val KEY_CHART_DERIVED_AH = "units.chart.derivedAh"
    private const val KEY_CHART_DERIVED_DEW = "units.chart.derivedDewPoint"
    private const val KEY_CHART_SPLIT_SCROLLABLE = "units.chart.splitScrollable"
    private const val KEY_ONLINE_DERIVED_AH = "units.online.derivedAh"
    private const val KEY_ONLINE_DERIVED_DEW = "units.online.derivedDewPoint"
    private const val KEY_ONLINE_HIDE_LIVE_TILES = "units.online.hideLiveTiles"
    private const val KEY_ONLINE_HIDE_TABLE = "units.online.hideTable"
    private const val KEY_ONLINE_HIDE_CHARTS = "units.online.hideCharts"
    private const val KEY_DATE_FORMAT_PRESET = "units.dateFormatPreset"

    private val _version = MutableStateFlow(0L)

    /**
     * Grows on every write, even if the value did not change; screens use it as a key
     * to re-read the settings.
     */
    val version: StateFlow<Long> = _version.asStateFlow()

    private fun bump() {
        _version.value += 1L
    }

    // A missing or unknown stored name reads as the device's own unit.
    fun temperatureUnit(): TemperatureDisplayUnit {
        val stored = Settings().getStringOrNull(KEY_TEMPERATURE)
        return TemperatureDisplayUnit.entries.firstOrNull { it.name == stored } ?: TemperatureDisplayUnit.CELSIUS
    }

    fun pressureHpaUnit(): PressureHpaDisplayUnit {
        val stored = Settings().getStringOrNull(KEY_PRESSURE_HPA)
        return PressureHpaDisplayUnit.entries.firstOrNull { it.name == stored } ?: PressureHpaDisplayUnit.HPA
    }

    fun pressureKgfUnit(): PressureKgfDisplayUnit {
        val stored = Settings().getStringOrNull(KEY_PRESSURE_KGF)
        return PressureKgfDisplayUnit.entries.firstOrNull { it.name == stored } ?: PressureKgfDisplayUnit.KGF_PER_CM2
    }

    /** The preset dates are shown in, stored by id; the first preset until one is chosen. */
    fun dateFormatPreset(): DateFormatPreset {
        val id = Settings().getStringOrNull(KEY_DATE_FORMAT_PRESET)
        return DateFormatPresets.all.firstOrNull { it.id == id } ?: DateFormatPresets.all.first()
    }

    fun setDateFormatPreset(preset: DateFormatPreset) {
        Settings().putString(KEY_DATE_FORMAT_PRESET, preset.id)
        bump()
    }

    /** Decimals in values: 1 or 2, default 1. */
    fun valueDecimals(): Int = Settings().getInt(KEY_VALUE_DECIMALS, 1).coerceIn(1, 2)

    fun setTemperatureUnit(unit: TemperatureDisplayUnit) {
        Settings().putString(KEY_TEMPERATURE, unit.name)
        bump()
    }

    fun setPressureHpaUnit(unit: PressureHpaDisplayUnit) {
        Settings().putString(KEY_PRESSURE_HPA, unit.name)
        bump()
    }

    fun setPressureKgfUnit(unit: PressureKgfDisplayUnit) {
        Settings().putString(KEY_PRESSURE_KGF, unit.name)
        bump()
    }

    fun setValueDecimals(decimals: Int) {
        Settings().putInt(KEY_VALUE_DECIMALS, decimals.coerceIn(1, 2))
        bump()
    }

    // --- Data ---

    fun dataDerivedAhVisible(): Boolean = Settings().getBoolean(KEY_DATA_DERIVED_AH, false)

    fun setDataDerivedAhVisible(visible: Boolean) {
        Settings().putBoolean(KEY_DATA_DERIVED_AH, visible)
        bump()
    }

    fun dataDerivedDewPointVisible(): Boolean = Settings().getBoolean(KEY_DATA_DERIVED_DEW, false)

    fun setDataDerivedDewPointVisible(visible: Boolean) {
        Settings().putBoolean(KEY_DATA_DERIVED_DEW, visible)
        bump()
    }

    // --- Chart ---

    fun chartDerivedAhVisible(): Boolean = Settings().getBoolean(KEY_CHART_DERIVED_AH, false)

    fun setChartDerivedAhVisible(visible: Boolean) {
        Settings().putBoolean(KEY_CHART_DERIVED_AH, visible)
        bump()
    }

    fun chartDerivedDewPointVisible(): Boolean = Settings().getBoolean(KEY_CHART_DERIVED_DEW, false)

    fun setChartDerivedDewPointVisible(visible: Boolean) {
        Settings().putBoolean(KEY_CHART_DERIVED_DEW, visible)
        bump()
    }

    /** Chart split mode: true means the channel list scrolls, false means channels share the height. */
    fun chartSplitScrollable(): Boolean = Settings().getBoolean(KEY_CHART_SPLIT_SCROLLABLE, true)

    fun setChartSplitScrollable(scrollable: Boolean) {
        Settings().putBoolean(KEY_CHART_SPLIT_SCROLLABLE, scrollable)
        bump()
    }

    // --- Online ---

    fun onlineDerivedAhEnabled(): Boolean = Settings().getBoolean(KEY_ONLINE_DERIVED_AH, false)

    fun setOnlineDerivedAhEnabled(enabled: Boolean) {
        Settings().putBoolean(KEY_ONLINE_DERIVED_AH, enabled)
        bump()
    }

    fun onlineDerivedDewPointEnabled(): Boolean = Settings().getBoolean(KEY_ONLINE_DERIVED_DEW, false)

    fun setOnlineDerivedDewPointEnabled(enabled: Boolean) {
        Settings().putBoolean(KEY_ONLINE_DERIVED_DEW, enabled)
        bump()
    }

    fun onlineHideLiveTiles(): Boolean = Settings().getBoolean(KEY_ONLINE_HIDE_LIVE_TILES, false)

    fun setOnlineHideLiveTiles(hide: Boolean) {
        Settings().putBoolean(KEY_ONLINE_HIDE_LIVE_TILES, hide)
        bump()
    }

    fun onlineHideTable(): Boolean = Settings().getBoolean(KEY_ONLINE_HIDE_TABLE, false)

    fun setOnlineHideTable(hide: Boolean) {
        Settings().putBoolean(KEY_ONLINE_HIDE_TABLE, hide)
        bump()
    }

    fun onlineHideCharts(): Boolean = Settings().getBoolean(KEY_ONLINE_HIDE_CHARTS, false)

    fun setOnlineHideCharts(hide: Boolean) {
        Settings().putBoolean(KEY_ONLINE_HIDE_CHARTS, hide)
        bump()
    }
}
