package com.garvimex

import com.garvimex.device.data.DeviceData

/**
 * Состояние экрана данных ([DataViewModel]): загруженные данные, строки каталога сеансов (первая —
 * заголовок), признак загрузки, выбранный сеанс, строка поиска и страница таблицы.
 */
data class DataState(
    val data: DeviceData? = null,
    val rows: List<DataRow> = emptyList(),
    val isLoading: Boolean = false,
    val selectedSessionIndex: Int = 0,
    val search: String = "",
    val page: Int = 0,
)
