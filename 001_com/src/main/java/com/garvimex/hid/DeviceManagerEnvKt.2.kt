/*
 * Extension functions on DeviceManager that each build an environment object from lambdas, so
 * device operations can read and change manager state without holding the manager itself. Each
 * lambda reads the device, the flags and the flows when it is called, not when the environment is
 * built. isLoading and _isLoadingState are always set together, and two environments share the
 * same save lock: normalizing in progress or loading. The lifecycle environment builds a new stop
 * environment on each stopEnv call, while the save launch environment builds its save environment
 * once, up front.
 */
package com.garvimex.hid

import com.garvimex.hid.deviceops.LegacyNonOffDialogEnvironment
import com.garvimex.hid.deviceops.LegacyNormalizeLaunchEnvironment
import com.garvimex.hid.deviceops.OnlineLastMeasureRefreshEnvironment
import com.garvimex.hid.deviceops.OnlineStatusEnvironment
import com.garvimex.hid.deviceops.OnlineStopEnvironment
import com.garvimex.hid.deviceops.OnlineStopLifecycleEnvironment
import com.garvimex.hid.deviceops.SafeSessionSaveEnvironment
import com.garvimex.hid.deviceops.SafeSessionSaveLaunchEnvironment
import kotlinx.coroutines.launch

// Builds the environment objects that the device operations use to reach DeviceManager state,
// the instrument, the legacy and online facades and the loading progress.
internal fun DeviceManager.onlineStopEnv(): OnlineStopEnvironment =
    OnlineStopEnvironment(
        clearOnlineSessionListUi = {
            sessionOps.setSessionInfosValue(emptyList())
            sessionCacheOps.clear()
            setHostSessionDataDeviceSerial(null)
        },
        ensureOnlineStatusOff = { online.ensureOnlineStatusOff() },
        loadSessionsDataImpl = { forceRefresh -> instrument.loadSessionsDataImpl(false, null, forceRefresh) },
    )


/**
 * uiPausedWithDeviceOn and uiPaused always change as a pair: markFrozenForSaveFlow sets both true,
 * while clearFrozenPause and finishInteractiveStopPause set both false, and the latter also
 * records lastStopSavedToDevice. setOnlineMonitoringStatus always turns monitoring off and clears
 * ownerHidPath. Cancelling the polling job also nulls the field, so later code sees that no job
 * exists.
 */
internal fun DeviceManager.onlineStopLifecycleEnv(): OnlineStopLifecycleEnvironment =
    OnlineStopLifecycleEnvironment(
        isTrainingDemoActive = { trainingDemoActive() },
        setLastStopRequestedOff = { onlineOps.lastStopRequestedOff = it },
        setOnlineMonitoringStatus = {
            onlineOps.monitoringEnabled = false
            onlineOps.ownerHidPath = null
        },
        cancelOnlinePollingJob = {
            onlinePollingJob?.cancel()
            onlinePollingJob = null
        },
        clearFrozenPause = {
            onlineOps.uiPausedWithDeviceOn = false
            onlineOps.uiPaused = false
        },
        markFrozenForSaveFlow = {
            onlineOps.uiPausedWithDeviceOn = true
            onlineOps.uiPaused = true
        },
        finishInteractiveStopPause = {
            onlineOps.uiPausedWithDeviceOn = false
            onlineOps.uiPaused = false
            onlineOps.lastStopSavedToDevice = true
        },
        recomputeMonitoringPhase = { online.recomputeMonitoringPhase() },
        stopEnv = { onlineStopEnv() },
    )


/**
 * The two report builders map to the two makeReport overloads: one takes a count and offset, and
 * the short one takes only the command.
 */
internal fun DeviceManager.onlineStatusEnv(): OnlineStatusEnvironment =
    OnlineStatusEnvironment(
        device = { device },
        perform = { report -> instrument.perform(report) },
        makeReportWithSize = { cmd, count, offset -> instrument.makeReport(cmd, count, offset) },
        makeReportShort = { command -> instrument.makeReport(command) },
        publishDevicePresentationChanged = { publishDevicePresentationChanged() },
    )


/**
 * getMeasureLastBlob builds and sends a GET_MEASURE_LAST report and returns the perform result;
 * replaceLastMeasure overwrites the whole _lastMeasure value.
 */
internal fun DeviceManager.onlineLastMeasureRefreshEnv(): OnlineLastMeasureRefreshEnvironment =
    OnlineLastMeasureRefreshEnvironment(
        device = { device },
        getMeasureLastBlob = { instrument.perform(instrument.makeReport(UsbCommands.GET_MEASURE_LAST)) },
        replaceLastMeasure = { _lastMeasure.value = it },
    )


/**
 * getDeviceLabel gives an empty string when there is no device or its name is null. The session
 * reload here passes no forceRefresh flag, unlike the stop environment.
 */
internal fun DeviceManager.safeSessionSaveEnv(): SafeSessionSaveEnvironment =
    SafeSessionSaveEnvironment(
        setLoadingProgress = { _loadingProgress.value = it },
        clearPendingDecision = { legacyOps.pendingDecision = null },
        ensureOnlineStatusOff = { online.ensureOnlineStatusOff() },
        loadSessionsDataImpl = { instrument.loadSessionsDataImpl(false, null) },
        getDeviceLabel = { device?.name.orEmpty() },
    )


/**
 * isSaveFlowLocked is true while normalizing or loading, so a save cannot start over either one.
 * resetToIdle clears both loading flags and replaces the progress with a new LoadingProgress().
 * env is built once, when this function runs.
 */
internal fun DeviceManager.safeSessionSaveLaunchEnv(): SafeSessionSaveLaunchEnvironment =
    SafeSessionSaveLaunchEnvironment(
        isSaveFlowLocked = { legacyOps.normalizeInProgress || isLoading },
        device = { device },
        setLoadingFlag = {
            isLoading = it
            _isLoadingState.value = it
        },
        resetToIdle = {
            isLoading = false
            _isLoadingState.value = false
            _loadingProgress.value = LoadingProgress()
        },
        setLoadingProgress = { _loadingProgress.value = it },
        env = safeSessionSaveEnv(),
    )


/**
 * The keep and delete choices only set userChoseKeepSessions to true or false.
 * onReloadAfterSuccess launches runLegacyNonOffDialogDecision in scope without waiting, so it
 * returns before that work runs.
 */
internal fun DeviceManager.legacyNonOffDialogEnv(): LegacyNonOffDialogEnvironment =
    LegacyNonOffDialogEnvironment(
        device = { device },
        pending = { legacyOps.pendingDecision },
        isSaveFlowLocked = { legacyOps.normalizeInProgress || isLoading },
        onApplyKeepAll = { legacyOps.userChoseKeepSessions = true },
        onApplyDeleteAll = { legacyOps.userChoseKeepSessions = false },
        clearPendingDecision = { legacyOps.pendingDecision = null },
        getSessionsList = { instrument.getSessions(false) },
        normalizeForSave = { legacy.legacyNormalizeDeviceLikeSave(null) },
        onReloadAfterSuccess = { scope.launch { runLegacyNonOffDialogDecision() } },
    )


/**
 * setLoadingFlag resets the progress only when loading turns off. runNormalizationFlow runs the
 * blocking normalization before it reloads the sessions, so the reload reads the normalized
 * device.
 */
internal fun DeviceManager.legacyNormalizeLaunchEnv(): LegacyNormalizeLaunchEnvironment =
    LegacyNormalizeLaunchEnvironment(
        setLoadingProgress = { _loadingProgress.value = it },
        isAlreadyNormalizing = { legacyOps.normalizeInProgress },
        setNormalizeInProgress = { legacyOps.normalizeInProgress = it },
        device = { device },
        setLoadingFlag = {
            isLoading = it
            _isLoadingState.value = it
            if (!it) _loadingProgress.value = LoadingProgress()
        },
        runNormalizationFlow = {
            legacy.normalizeDeviceLegacySaveFlowBlocking()
            instrument.loadSessionsDataImpl(false, null)
        },
    )
