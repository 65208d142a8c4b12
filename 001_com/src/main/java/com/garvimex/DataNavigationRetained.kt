package com.garvimex

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garvimex.device.DeviceGateway

/**
 * Долгоживущее состояние экрана данных: модель экрана, выбор сеансов для загрузки (индексы
 * каталога), фильтр таблицы (индексы загруженных сеансов; пусто — все), сортировка, производные
 * столбцы и открытые диалоги.
 */
@Stable
class DataNavigationRetained(manager: DeviceGateway) {
    val viewModel = DataViewModel(manager)

    var showSessionPicker by mutableStateOf(false)

    val selectedSessionIndexesForLoad = mutableStateListOf<Int>()

    var showSessionAnalysis by mutableStateOf(false)

    val selectedTableSessionIndexes = mutableStateListOf<Int>()

    var showDerivedDewPoint by mutableStateOf(false)

    var showDerivedAbsoluteHumidity by mutableStateOf(false)

    /** Сортировка таблицы; null — порядок сеансов и измерений. */
    var tableSortState by mutableStateOf<DataTableSortState?>(null)

    var showDataInfoSettings by mutableStateOf(false)

    var dataInfoSettingsMenuY by mutableIntStateOf(0)
}
