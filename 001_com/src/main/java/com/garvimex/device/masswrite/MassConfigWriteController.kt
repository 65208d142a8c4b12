/*
 * Runs a single batch session at a time that writes one configuration template to USB HID devices
 * as they are attached, and names each device from a base name and a running index. The public
 * calls start, pause, resume, stop, resolveError and dismiss change the shared phase and gate
 * fields, and the coroutine in runLoop reads them between steps. Each device path goes through
 * MassConfigWriteRunner.processDevice. The outcome updates the session held in uiState, and an
 * error suspends the loop until the user makes a decision. The session ends as Done, Stopped or
 * Failed, and its state stays visible until openSetup or dismiss resets it.
 */
package com.garvimex.device.masswrite

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.device.DeviceGateway
import com.garvimex.device.ui.DeviceConfigFormState
import com.garvimex.logging.AppLogger
import com.garvimex.training.TrainingDemoConstants
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Контроллер массовой записи конфигурации (образа) на партию устройств.
 * Ручная пауза / возобновление / решение об ошибке.
 */
object MassConfigWriteController {

    /**
     * Serves both as the timeout for watching the path flow and as the delay after it, so one idle
     * polling round in waitForNewUsbPath can take about 800 ms.
     */
    private const val ATTACH_POLL_MS = 400L

    /**
     * Holds the phase, the session counters and the per-device result rows; every transition
     * replaces this value rather than changing it in place.
     */
    private val _uiState = MutableStateFlow(MassConfigWriteUiState())
    internal val uiState: StateFlow<MassConfigWriteUiState> = _uiState.asStateFlow()

    fun isActive(): Boolean = _uiState.value.isActive

    /**
     * Runs the loop on the main dispatcher, the same context as the UI calls that change the gates
     * and flags below. The SupervisorJob means a failed run does not cancel the scope for later
     * starts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var runJob: Job? = null
    private var pauseGate: CompletableGate? = null
    private var errorGate: ErrorDecisionGate? = null
    /**
     * runLoop and waitForNewUsbPath check this flag between suspending steps. Only start and
     * dismiss clear it.
     */
    private var stopRequested = false

    /**
     * Ignored while a session runs. A finished Done, Stopped or Failed state is cleared first, so
     * the new setup form does not show the old session.
     */
    internal fun openSetup(form: DeviceConfigFormState) {
        if (isActive()) return
        if (_uiState.value.phase == MassConfigWritePhase.Done ||
            _uiState.value.phase == MassConfigWritePhase.Stopped ||
            _uiState.value.phase == MassConfigWritePhase.Failed
        ) {
            _uiState.value = MassConfigWriteUiState()
        }
        _uiState.value = _uiState.value.copy(setupForm = form.copyForBatch())
    }

    /**
     * Leaves a finished session's state in place, so its results stay visible; only an unfinished
     * setup is reset.
     */
    fun cancelSetup() {
        if (isActive()) return
        if (_uiState.value.phase == MassConfigWritePhase.Done ||
            _uiState.value.phase == MassConfigWritePhase.Stopped ||
            _uiState.value.phase == MassConfigWritePhase.Failed
        ) {
            return
        }
        _uiState.value = MassConfigWriteUiState()
    }

    /**
     * Returns without any feedback if a session is already active, if the arguments are out of
     * range (for example targetCount 0 or startIndex -1), if training demo is active, or if the
     * template reports a schedule error.
     */
    fun start(
        manager: DeviceGateway,
        baseName: String,
        startIndex: Int,
        targetCount: Int,
        template: MassConfigTemplateSnapshot,
    ) {
        if (isActive()) return
        if (targetCount < 1 || startIndex < 0) return
        if (manager.trainingDemoIsActive.value) return
        template.scheduleError()?.let { return }

        stopRequested = false
        pauseGate = null
        errorGate = null
        // Cancels a leftover job from earlier so that no two loops share the same gates and state.
        runJob?.cancel()

        // A blank or whitespace-only base name such as "  " becomes "Device".
        val base = baseName.trim().ifBlank { "Device" }
        val session = MassConfigWriteSession(
            targetCount = targetCount,
            startIndex = startIndex,
            baseName = base,
            template = template,
            nextIndex = startIndex,
        )

        val lang = UiLanguagePrefs.language()
        _uiState.value = MassConfigWriteUiState(
            phase = MassConfigWritePhase.Running,
            session = session,
            currentDetail = I18n.string(lang, TrKey.MASS_CONFIG_STARTING),
            bannerText = I18n.string(lang, TrKey.MASS_CONFIG_BANNER),
        )
        AuditLogger.log(
            AuditAction.MASS_CONFIG_WRITE,
            I18n.string(lang, TrKey.MASS_CONFIG_AUDIT_START_FMT, session.baseName, startIndex.toString(), targetCount.toString()),
        )

        runJob = scope.launch {
            // Stops live monitoring before the first write. A failure to stop it is swallowed, and
            // the run goes on.
            if (manager.onlineMonitoringActiveForActiveDevice.value) {
                runCatching { manager.online.stopOnlineMonitoringSuspend(true, true) }
            }
            try {
                runLoop(manager)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.error("MassConfigWrite", "session failed", e)
                _uiState.value = _uiState.value.copy(
                    phase = MassConfigWritePhase.Failed,
                    session = _uiState.value.session,
                    currentDetail = e.message ?: I18n.string(lang, TrKey.MASS_CONFIG_FAILED),
                    bannerText = "",
                )
            }
        }
    }

    /**
     * Only valid while Running or WaitingAttach. The loop does not stop in the middle of a device;
     * it blocks at its next awaitIfPaused checkpoint.
     */
    fun pause() {
        val st = _uiState.value
        if (st.phase != MassConfigWritePhase.Running && st.phase != MassConfigWritePhase.WaitingAttach) return
        pauseGate = CompletableGate()
        _uiState.value = st.copy(
            phase = MassConfigWritePhase.Paused,
        )
    }

    /**
     * Opening the gate wakes a loop suspended in awaitIfPaused; the gate is then dropped, so a
     * later pause creates a new one.
     */
    fun resume() {
        val st = _uiState.value
        if (st.phase != MassConfigWritePhase.Paused) return
        pauseGate?.open()
        pauseGate = null
        _uiState.value = st.copy(
            phase = MassConfigWritePhase.Running,
        )
    }

    /**
     * Sets the flag before it opens the gates, so a loop woken from a pause or an error wait sees
     * stopRequested and exits. It then cancels the job for a loop suspended elsewhere, such as
     * inside processDevice.
     */
    fun stop() {
        stopRequested = true
        pauseGate?.open()
        errorGate?.resume(MassConfigErrorDecision.Abort)
        runJob?.cancel()
        runJob = null
        val lang = UiLanguagePrefs.language()
        val session = _uiState.value.session
        _uiState.value = MassConfigWriteUiState(
            phase = MassConfigWritePhase.Stopped,
            session = session,
            currentDetail = I18n.string(lang, TrKey.MASS_CONFIG_STOPPED),
            bannerText = "",
        )
        session?.let {
            AuditLogger.log(
                AuditAction.MASS_CONFIG_WRITE,
                I18n.string(lang, TrKey.MASS_CONFIG_AUDIT_STOP_FMT, it.successCount.toString(), it.targetCount.toString()),
            )
        }
    }

    /**
     * Has no effect unless the loop is waiting in awaitErrorDecision, because errorGate is null at
     * any other time.
     */
    fun resolveError(decision: MassConfigErrorDecision) {
        errorGate?.resume(decision)
    }

    fun dismiss() {
        if (isActive()) stop()
        _uiState.value = MassConfigWriteUiState()
        runJob = null
        pauseGate = null
        errorGate = null
        stopRequested = false
    }

    /**
     * Each pass checks for stop and pause, forgets paths no longer attached, picks the first
     * unhandled path, and waits for an attach when there is none. It then processes the device and
     * applies the outcome to the session.
     */
    suspend fun runLoop(manager: DeviceGateway) {
        val lang = UiLanguagePrefs.language()
        val pathFailCounts = mutableMapOf<String, Int>()

        while (true) {
            if (stopRequested) break
            awaitIfPaused()
            if (stopRequested) break

            // A null session ends the loop without a final state.
            var session = _uiState.value.session ?: break
            if (session.isComplete) {
                finishDone(session)
                return
            }

            val paths = manager.ecl.usbHidPaths.value
            // Drops handled paths that have disappeared, so a new device later attached at the
            // same path is processed. Example: handled {A,B} and attached [B,C] gives {B}, and C
            // is chosen next.
            val cleanedHandled = session.handledPaths.intersect(paths.toSet())
            session = session.copy(handledPaths = cleanedHandled)
            _uiState.value = _uiState.value.copy(
                session = session,
            )

            val nextPath = paths.firstOrNull { it !in cleanedHandled }
            if (nextPath == null) {
                _uiState.value = _uiState.value.copy(
                    phase = MassConfigWritePhase.WaitingAttach,
                    currentDetail = I18n.string(
                        lang,
                        TrKey.MASS_CONFIG_WAITING_ATTACH_FMT,
                        session.successCount.toString(),
                        session.targetCount.toString(),
                    ),
                )
                waitForNewUsbPath(manager, cleanedHandled)
                if (stopRequested) break
                // Returns to Running only if nothing, for example a pause, changed the phase
                // during the wait.
                if (_uiState.value.phase == MassConfigWritePhase.WaitingAttach) {
                    _uiState.value = _uiState.value.copy(phase = MassConfigWritePhase.Running)
                }
                continue
            }

            val assignedName = MassConfigDeviceNaming.buildName(session.baseName, session.nextIndex)
            // A Writing row is inserted before the write; the outcome row with the same index and
            // path then replaces it through upsertResult.
            val pending = MassConfigDeviceResult(
                serial = null,
                usbPath = nextPath,
                assignedName = assignedName,
                status = MassConfigDeviceStatus.Writing,
                index = session.nextIndex,
            )
            _uiState.value = _uiState.value.copy(
                phase = MassConfigWritePhase.Running,
                session = session.copy(results = upsertResult(session.results, pending)),
                currentDetail = I18n.string(
                    lang,
                    TrKey.MASS_CONFIG_WRITING_FMT,
                    assignedName,
                    session.successCount.toString(),
                    session.targetCount.toString(),
                ),
            )

            val previousSerial = manager.device?.serialNumber
            val previousPath = manager.ecl.activeUsbHidPath.value
            // A serial is passed only when the gateway's active path is set and differs from
            // nextPath; otherwise rejectSerial is null.
            val rejectSerial =
                if (previousPath != null && previousPath != nextPath) previousSerial else null

            val outcome = MassConfigWriteRunner.processDevice(
                manager,
                nextPath,
                assignedName,
                session.template,
                session.doneSerials,
                rejectSerial,
            )
            // Checked right after the long device call, so a stop that happened during it does not
            // apply that call's outcome.
            if (stopRequested) break

            when (outcome.status) {
                MassConfigDeviceStatus.Pending -> {
                }
                MassConfigDeviceStatus.Writing -> {
                }
                MassConfigDeviceStatus.Ok -> {
                    // Throws if an Ok outcome has no serial, and the catch in start then reports
                    // the session as Failed.
                    val sn = outcome.serial!!
                    // A device with the training-demo serial is not counted: its path is marked
                    // handled, while nextIndex and successCount stay the same.
                    if (sn == TrainingDemoConstants.SERIAL) {
                        markPathHandled(session, nextPath, pathFailCounts)
                        continue
                    }
                    pathFailCounts.remove(nextPath)
                    val done = MassConfigDeviceResult(
                        serial = sn,
                        assignedName = outcome.assignedName,
                        usbPath = nextPath,
                        status = MassConfigDeviceStatus.Ok,
                        index = session.nextIndex,
                    )
                    // Only Ok advances nextIndex and successCount. The serial joins doneSerials,
                    // which is passed to processDevice for later devices.
                    val updated = session.copy(
                        nextIndex = session.nextIndex + 1,
                        successCount = session.successCount + 1,
                        doneSerials = session.doneSerials + sn,
                        handledPaths = session.handledPaths + nextPath,
                        results = upsertResult(session.results, done),
                    )
                    _uiState.value = _uiState.value.copy(session = updated)
                    AuditLogger.log(
                        AuditAction.MASS_CONFIG_WRITE,
                        I18n.string(
                            lang,
                            TrKey.MASS_CONFIG_AUDIT_OK_FMT,
                            sn.toString(),
                            outcome.assignedName,
                        ),
                    )
                    if (updated.isComplete) {
                        finishDone(updated)
                        return
                    }
                }
                // A skip does not consume the index, so the next device gets the same assigned
                // name and index.
                MassConfigDeviceStatus.Skipped -> {
                    val skipped = MassConfigDeviceResult(
                        serial = outcome.serial,
                        assignedName = outcome.assignedName,
                        usbPath = nextPath,
                        status = MassConfigDeviceStatus.Skipped,
                        message = outcome.message,
                        index = session.nextIndex,
                    )
                    val updated = session.copy(
                        doneSerials = if (outcome.serial != null) {
                            session.doneSerials + outcome.serial
                        } else {
                            session.doneSerials
                        },
                        handledPaths = session.handledPaths + nextPath,
                        results = upsertResult(session.results, skipped),
                    )
                    pathFailCounts.remove(nextPath)
                    _uiState.value = _uiState.value.copy(session = updated)
                }
                // The loop suspends until resolveError or stop supplies a decision; the phase is
                // AwaitingDecision during the wait.
                MassConfigDeviceStatus.Error -> {
                    val errorRow = MassConfigDeviceResult(
                        serial = outcome.serial,
                        assignedName = outcome.assignedName,
                        usbPath = nextPath,
                        status = MassConfigDeviceStatus.Error,
                        message = outcome.message,
                        index = session.nextIndex,
                    )
                    val withError = session.copy(results = upsertResult(session.results, errorRow))
                    _uiState.value = _uiState.value.copy(
                        phase = MassConfigWritePhase.AwaitingDecision,
                        session = withError,
                        currentDetail = outcome.message,
                        pendingError = errorRow,
                    )
                    AuditLogger.log(
                        AuditAction.MASS_CONFIG_WRITE,
                        I18n.string(
                            lang,
                            TrKey.MASS_CONFIG_AUDIT_FAIL_FMT,
                            outcome.serial?.toString() ?: "?",
                            outcome.assignedName,
                            outcome.message,
                        ),
                    )

                    val decision = awaitErrorDecision()
                    // stop() resumes the gate with Abort, and it also sets the flag, so both
                    // conditions lead here.
                    if (stopRequested || decision == MassConfigErrorDecision.Abort) {
                        finishStopped(withError)
                        return
                    }
                    _uiState.value = _uiState.value.copy(
                        phase = MassConfigWritePhase.Running,
                        pendingError = null,
                    )
                    when (decision) {
                        // Retry leaves the path unhandled and nextIndex unchanged, so the next
                        // pass tries the first unhandled path again under the same name.
                        MassConfigErrorDecision.Retry -> {
                            // loop again — same path may still be attached
                        }
                        MassConfigErrorDecision.Skip -> {
                            // A skip after an error uses up the index, unlike a Skipped outcome:
                            // nextIndex 5 becomes 6, and the name built for 5 is not used again.
                            // The error row is rewritten as Skipped.
                            val current = _uiState.value.session ?: withError
                            val updated = current.copy(
                                handledPaths = current.handledPaths + nextPath,
                                nextIndex = current.nextIndex + 1,
                                results = upsertResult(
                                    current.results,
                                    errorRow.copy(
                                        status = MassConfigDeviceStatus.Skipped,
                                        message = outcome.message,
                                    ),
                                ),
                            )
                            _uiState.value = _uiState.value.copy(session = updated)
                        }
                        MassConfigErrorDecision.Abort -> {
                            finishStopped(withError)
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks a path as done without changing the counters or the result rows.
     */
    private fun markPathHandled(
        session: MassConfigWriteSession,
        path: String,
        pathFailCounts: MutableMap<String, Int>,
    ) {
        pathFailCounts.remove(path)
        val updated = session.copy(handledPaths = session.handledPaths + path)
        _uiState.value = _uiState.value.copy(session = updated)
    }

    /**
     * Builds a fresh state object, so pendingError and any pause flag are cleared, and writes the
     * final count to the audit log.
     */
    private fun finishDone(session: MassConfigWriteSession) {
        val lang = UiLanguagePrefs.language()
        _uiState.value = MassConfigWriteUiState(
            phase = MassConfigWritePhase.Done,
            session = session,
            currentDetail = I18n.string(
                lang,
                TrKey.MASS_CONFIG_DONE_FMT,
                session.successCount.toString(),
                session.targetCount.toString(),
            ),
            bannerText = "",
        )
        AuditLogger.log(
            AuditAction.MASS_CONFIG_WRITE,
            I18n.string(lang, TrKey.MASS_CONFIG_AUDIT_DONE_FMT, session.successCount.toString(), session.targetCount.toString()),
        )
        runJob = null
    }

    /**
     * Sets the flag and opens any pause gate so that nothing stays suspended, then replaces the
     * state with Stopped and logs the count.
     */
    private fun finishStopped(session: MassConfigWriteSession) {
        stopRequested = true
        pauseGate?.open()
        errorGate = null
        val lang = UiLanguagePrefs.language()
        _uiState.value = MassConfigWriteUiState(
            phase = MassConfigWritePhase.Stopped,
            session = session,
            currentDetail = I18n.string(lang, TrKey.MASS_CONFIG_STOPPED),
            bannerText = "",
        )
        AuditLogger.log(
            AuditAction.MASS_CONFIG_WRITE,
            I18n.string(lang, TrKey.MASS_CONFIG_AUDIT_STOP_FMT, session.successCount.toString(), session.targetCount.toString()),
        )
        runJob = null
    }

    /**
     * Returns when an unhandled path appears, when a handled path disappears, or when a stop is
     * requested. Otherwise it watches the flow for up to ATTACH_POLL_MS for a change and then
     * sleeps ATTACH_POLL_MS before checking again.
     */
    private suspend fun waitForNewUsbPath(manager: DeviceGateway, handled: Set<String>) {
        while (true) {
            if (stopRequested) return
            awaitIfPaused()
            if (stopRequested) return
            val paths = manager.ecl.usbHidPaths.value
            // Checking the current value first avoids waiting when a device arrived before this
            // call.
            if (paths.any { it !in handled }) return
            // A handled logger left: return so runLoop forgets its path and takes up the next
            // logger attached at the same path.
            if (!paths.containsAll(handled)) return
            val changed = withTimeoutOrNull(ATTACH_POLL_MS) {
                manager.ecl.usbHidPaths.first { current ->
                    current.any { p -> p !in handled } || current.toSet() != paths.toSet()
                }
            }
            if (changed?.any { it !in handled } == true) return
            delay(ATTACH_POLL_MS)
        }
    }

    /**
     * Blocks only when a gate exists and the phase is still Paused, so a gate left over after a
     * resume cannot block the loop.
     */
    private suspend fun awaitIfPaused() {
        val gate = pauseGate ?: return
        if (_uiState.value.phase != MassConfigWritePhase.Paused) return
        gate.await()
    }

    private suspend fun awaitErrorDecision(): MassConfigErrorDecision {
        val gate = ErrorDecisionGate()
        // A new gate for each error, so a decision given for an earlier error cannot answer this
        // one.
        errorGate = gate
        try {
            return gate.await()
        } finally {
            // Clears the field only if it still holds this gate, so a newer gate is never dropped.
            if (errorGate === gate) errorGate = null
        }
    }

    /**
     * Rows are keyed by the pair of index and usbPath. Example: a Writing row (5, "p1") is
     * replaced by its Ok row, while a retry at index 5 on path "p2" adds a new row.
     */
    private fun upsertResult(
        list: List<MassConfigDeviceResult>,
        row: MassConfigDeviceResult,
    ): List<MassConfigDeviceResult> {
        val idx = list.indexOfFirst { it.index == row.index && it.usbPath == row.usbPath }
        return if (idx >= 0) {
            list.toMutableList().also { it[idx] = row }
        } else {
            list + row
        }
    }

    /**
     * A gate that opens once: if open() runs before await(), await returns at once. The second
     * check of opened inside the suspend block covers an open() that runs between the first check
     * and the storing of cont.
     */
    private class CompletableGate {
        @Volatile private var cont: Continuation<Unit>? = null
        @Volatile private var opened = false

        fun open() {
            opened = true
            cont?.resume(Unit)
            cont = null
        }

        suspend fun await() {
            if (opened) return
            suspendCancellableCoroutine<Unit> { c ->
                cont = c
                if (opened) {
                    cont = null
                    c.resume(Unit)
                }
            }
        }
    }

    /**
     * Keeps the first decision for an await that starts later. A resume call after the waiter has
     * been resumed only overwrites the stored decision, because cont is already null.
     */
    private class ErrorDecisionGate {
        @Volatile private var cont: Continuation<MassConfigErrorDecision>? = null
        @Volatile private var decision: MassConfigErrorDecision? = null

        fun resume(d: MassConfigErrorDecision) {
            decision = d
            cont?.resume(d)
            cont = null
        }

        suspend fun await(): MassConfigErrorDecision {
            decision?.let { return it }
            return suspendCancellableCoroutine { c ->
                cont = c
                // Same double check as in CompletableGate: a decision that arrives while the
                // continuation is being stored is delivered here instead of being lost.
                decision?.let {
                    cont = null
                    c.resume(it)
                }
            }
        }
    }
}
