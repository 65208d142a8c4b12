package com.garvimex

import com.garvimex.common.fullDateTimeString
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.DeviceData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DataViewModel(val deviceManager: DeviceGateway) {
    private val _uiState = MutableStateFlow(DataState())
    val uiState: StateFlow<DataState> = _uiState.asStateFlow()
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, and Main keeps state
     * writes on one thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Job для отслеживания наблюдения за изменениями
    private var observeJob: Job? = null

    init {
        updateData()
        startObservingDeviceState() // Подписываемся на изменения состояния
    }

    fun stopAutoRefresh() {
        observeJob?.cancel()
        observeJob = null
    }

    fun startAutoRefresh() {
        startObservingDeviceState()
    }

    private fun startObservingDeviceState() {
        // Cancel any earlier observer first, so two collector pairs never run at once.
        stopAutoRefresh() // Останавливаем предыдущее наблюдение

        // Both collectors are children of observeJob, so cancelling it stops both.
        observeJob = coroutineScope.launch {
            // Наблюдаем за изменениями данных устройства
            launch {
                deviceManager.dataFlow.collect {
                    updateData()
                }
            }

            // Наблюдаем за изменениями состояния загрузки
            launch {
                deviceManager.isLoadingState.collect {
                    updateData()
                }
            }
        }
    }

    fun updateData() {
        // Values are read at call time, then compared against the state current when the coroutine
        // runs.
        val newData = deviceManager.dataFlow.value ?: deviceManager.data
        val newIsLoading = deviceManager.isLoadingState.value
        coroutineScope.launch {
            val currentState = _uiState.value
            // Identity check: a new DeviceData instance rebuilds rows even if its content is
            // equal.
            if (currentState.data === newData && currentState.isLoading == newIsLoading) return@launch
            val rows = generateSessionRows(newData)
            val maxIndex = (newData?.sessions?.size ?: 0) - 1
            // Keep the selection in range, e.g. index 5 with 3 sessions becomes 2; with no
            // sessions the range is 0..0.
            val newIndex = currentState.selectedSessionIndex.coerceIn(0, if (maxIndex >= 0) maxIndex else 0)
            _uiState.value = currentState.copy(
                data = newData,
                rows = rows,
                isLoading = newIsLoading,
                selectedSessionIndex = newIndex
            )
        }
    }

    /**
     * Обновление данных с прибора
     * @param selectedSessionIndexes Выбранные индексы сессий. null - загружаем все сессии
     */
    fun refreshData(selectedSessionIndexes: Set<Int>? = null) {
        deviceManager.instrument.getSessions(withData = true, selectedSessionIndexes = selectedSessionIndexes)
        
        coroutineScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = deviceManager.isLoadingState.value
            )
            updateData()
        }
    }

    /**
     * Как «Обновить» в приложении: заново запросить список сессий и измерения тех сессий, по которым уже были измерения.
     * @param lastLoadSelection Индексы, выбранные при последней успешной загрузке; при пустом наборе повторная загрузка выполняется, только если уже есть сессии с загруженными измерениями.
     */
    fun refreshSessionListAndLoadedData(lastLoadSelection: Set<Int> = emptySet()) {
        // An empty selection means no explicit indexes; the request branch is then chosen by
        // existing measurements.
        val sessionIndexes = if (lastLoadSelection.isNotEmpty()) lastLoadSelection else null
        val currentData = deviceManager.dataFlow.value ?: deviceManager.data
        val hadAnyMeasurements = currentData?.sessions?.any { currentData.hasMeasurements(it) } == true
        when {
            sessionIndexes != null ->
                deviceManager.instrument.getSessions(
                    withData = true,
                    selectedSessionIndexes = sessionIndexes,
                    forceRefresh = true
                )
            // Measurements are reloaded only when some session already has them; otherwise only
            // the session list is read again.
            hadAnyMeasurements ->
                deviceManager.instrument.getSessions(
                    withData = true,
                    forceRefresh = true
                )
            else ->
                deviceManager.instrument.getSessions(
                    withData = false,
                    forceRefresh = true
                )
        }
        coroutineScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = deviceManager.isLoadingState.value
            )
            updateData()
        }
    }

    fun selectSession(index: Int) {
        // A new session starts with a cleared search on the first page.
        _uiState.value = _uiState.value.copy(selectedSessionIndex = index, search = "", page = 0)
    }

    fun setSearch(query: String) {
        _uiState.value = _uiState.value.copy(search = query, page = 0)
    }

    fun setPage(page: Int) {
        _uiState.value = _uiState.value.copy(page = page)
    }


    // Генерация списка строк с информацией о сессиях для отображения в таблице (первая строка - заголовок)
    private fun generateSessionRows(data: DeviceData?): List<DataRow> {
        val sessions = data?.sessions ?: return emptyList()
        val rows = mutableListOf<DataRow>()
        // The header row comes first, so there is one more row than sessions; null data gives no
        // rows at all.
        rows.add(DataRow("Конец записи", "Измерений", "Начало записи"))
        sessions.forEach { session ->
            val start = fullDateTimeString(session.startDateTime)
            val end = fullDateTimeString(session.endDateTime)
            val count = session.measuresCount.toString()
            rows.add(DataRow(end, count, start))
        }
        return rows
    }

    // Метод для очистки данных
    fun clearData() {
        coroutineScope.launch {
            _uiState.value = _uiState.value.copy(rows = emptyList())
        }
    }

    fun dispose() {
        // Once cancelled, later launches in this scope never run, so updates stop.
        coroutineScope.cancel()
    }
}
