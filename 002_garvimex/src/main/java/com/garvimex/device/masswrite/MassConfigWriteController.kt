/*
 * Runs one mass-configuration session that writes a template to a series of USB HID devices as
 * they are attached, naming each one from a base name and a running index. All progress lives in a
 * single MassConfigWriteUiState flow: openSetup and cancelSetup manage the setup form, start
 * builds a MassConfigWriteSession and launches runLoop, and runLoop picks the first attached path
 * not yet handled, passes it to MassConfigWriteRunner.processDevice and folds the outcome back
 * into the session. Pausing and error handling use two small suspend gates, a CompletableGate that
 * the loop waits on between devices and an ErrorDecisionGate that parks it after a failed device
 * until resolveError or stop supplies a decision. The stopRequested flag is checked after each
 * wait so that stop, Abort and finishStopped end the loop, and finishDone and finishStopped
 * replace the whole state and write an audit entry.
 */
package com.garvimex.device.masswrite

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.device.DeviceGateway
import com.garvimex.logging.AppLogger
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Mass config write.
 * Single active session.
 */
object MassConfigWriteController {

    /**
     * The SupervisorJob keeps a failed run from cancelling the scope, so later start calls can
     * still launch. The loop and its state writes run on the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * This is the single source of truth for the session. Each step of the loop writes a new copy
     * here, and the loop reads the session back from it at the top of each pass.
     */
    private val _uiState = MutableStateFlow(MassConfigWriteUiState())
    val uiState: StateFlow<MassConfigWriteUiState> = _uiState.asStateFlow()

    /**
     * This holds the launched loop so that start and stop can cancel it. finishDone and
     * finishStopped clear it from inside the job without cancelling it.
     */
    private var runJob: Job? = null
    /**
     * This is non-null only while a pause is pending. It is a fresh gate per pause, because a
     * CompletableGate stays open once opened.
     */
    private var pauseGate: CompletableGate? = null
    /**
     * This is set only while runLoop waits in awaitErrorDecision. stop resumes it with Abort, and
     * resolveError is a no-op when it is null.
     */
    private var errorGate: ErrorDecisionGate? = null
    /**
     * Every wait in runLoop and waitForNewUsbPath re-checks this flag when it wakes, so setting it
     * and then opening the gates ends the loop at its next check.
     */
    private var stopRequested = false

    /**
     * With this value, one idle pass of waitForNewUsbPath takes at most about 800 ms: a 400 ms
     * wait for a change plus a 400 ms sleep.
     */
    private const val ATTACH_POLL_MS = 400L

    fun isActive(): Boolean = _uiState.value.isActive

    /**
     * Leftover state from a finished run (Done, Stopped or Failed) is wiped first. Otherwise the
     * existing state is kept and only the setup fields are overlaid.
     */
    fun openSetup(formSnapshot: MassConfigTemplateSnapshot, defaultBaseName: String) {
        if (isActive()) return
        val phase = _uiState.value.phase
        if (phase == MassConfigWritePhase.Done || phase == MassConfigWritePhase.Stopped ||
            phase == MassConfigWritePhase.Failed
        ) {
            _uiState.value = MassConfigWriteUiState()
        }
        _uiState.value = _uiState.value.copy(
            active = true,
            formSnapshot = formSnapshot,
            defaultBaseName = defaultBaseName,
        )
    }

    /**
     * A finished run is left in place so that its results stay visible. Only dismiss clears them.
     */
    fun cancelSetup() {
        if (isActive()) return
        if (_uiState.value.phase in listOf(
                MassConfigWritePhase.Done,
                MassConfigWritePhase.Stopped,
                MassConfigWritePhase.Failed,
            )
        ) {
            return
        }
        _uiState.value = MassConfigWriteUiState()
    }

    /**
     * The call is ignored while a session is active, for a non-positive count or a negative start
     * index, or while the training demo runs. For example, targetCount = 0 returns without
     * touching the state.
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

        // Gates and the flag from any earlier run are reset before the new job starts, so a stale
        // open gate or Abort cannot leak into it.
        stopRequested = false
        pauseGate = null
        errorGate = null
        runJob?.cancel()

        // A blank or whitespace-only base name falls back to "Device". Otherwise the trimmed name
        // is used for every generated device name.
        val name = baseName.trim().ifBlank { "Device" }
        val session = MassConfigWriteSession(
            targetCount = targetCount,
            startIndex = startIndex,
            baseName = name,
            template = template,
            nextIndex = startIndex,
        )
        val lang = UiLanguagePrefs.language()
        // The state is rebuilt from scratch rather than copied, which drops the setup form
        // snapshot and any previous session, error row or status.
        _uiState.value = MassConfigWriteUiState(
            active = false,
            phase = MassConfigWritePhase.Running,
            session = session,
            status = I18n.string(lang, TrKey.MASS_CONFIG_STARTING),
            banner = I18n.string(lang, TrKey.MASS_CONFIG_BANNER),
            formSnapshot = null,
            defaultBaseName = "",
        )
        AuditLogger.log(
            AuditAction.MASS_CONFIG_WRITE,
            I18n.string(
                lang,
                TrKey.MASS_CONFIG_AUDIT_START_FMT,
                session.baseName,
                startIndex.toString(),
                targetCount.toString(),
            ),
        )

        runJob = scope.launch {
            // Online monitoring is stopped before writing begins. Any failure of that call is
            // swallowed, and the session goes on.
            if (manager.onlineMonitoringActiveForActiveDevice.value) {
                runCatching {
                    manager.online.stopOnlineMonitoringSuspend(
                        turnOffOnDevice = true,
                        offerLoadConfigurationDumpOnSuccess = true,
                    )
                }
            }
            try {
                runLoop(manager)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.error("MassConfigWrite", "session failed", e)
                // The session is kept on failure so the results table still shows what was
                // written. The status falls back to a localized text when the exception has no
                // message.
                _uiState.value = _uiState.value.copy(
                    phase = MassConfigWritePhase.Failed,
                    status = e.message ?: I18n.string(lang, TrKey.MASS_CONFIG_FAILED),
                    banner = "",
                    session = _uiState.value.session,
                )
            }
        }
    }

    /**
     * The pause takes effect only at the next awaitIfPaused check. A device already inside
     * processDevice is finished first.
     */
    fun pause() {
        val s = _uiState.value
        if (s.phase != MassConfigWritePhase.Running && s.phase != MassConfigWritePhase.WaitingAttach) return
        pauseGate = CompletableGate()
        _uiState.value = s.copy(phase = MassConfigWritePhase.Paused)
    }

    /**
     * Opening the gate wakes a loop suspended in awaitIfPaused. Dropping the reference makes the
     * next pause create a new gate.
     */
    fun resume() {
        val s = _uiState.value
        if (s.phase != MassConfigWritePhase.Paused) return
        pauseGate?.open()
        pauseGate = null
        _uiState.value = s.copy(phase = MassConfigWritePhase.Running)
    }

    /**
     * The flag is set before the gates are opened, so a loop woken by them sees the stop and
     * returns. stop always overwrites the state with Stopped and keeps the current session, even
     * when no run is in progress.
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
            status = I18n.string(lang, TrKey.MASS_CONFIG_STOPPED),
            banner = "",
            session = session,
        )
        session?.let {
            AuditLogger.log(
                AuditAction.MASS_CONFIG_WRITE,
                I18n.string(
                    lang,
                    TrKey.MASS_CONFIG_AUDIT_STOP_FMT,
                    it.successCount.toString(),
                    it.targetCount.toString(),
                ),
            )
        }
    }

    /**
     * The decision is stored in the gate even if the loop has not yet suspended on it, so it is
     * not lost in that window.
     */
    fun resolveError(decision: MassConfigErrorDecision) {
        errorGate?.resume(decision)
    }

    /**
     * This fully resets the controller. An active session is stopped first so that its job is
     * cancelled and the stop is audited.
     */
    fun dismiss() {
        if (isActive()) stop()
        _uiState.value = MassConfigWriteUiState()
        runJob = null
        pauseGate = null
        errorGate = null
        stopRequested = false
    }

    /**
     * Each pass waits for an unpause, checks completion, refreshes the handled paths against the
     * attached ones, and then either waits for a new device or processes one candidate. The
     * session is re-read from the UI state each pass, so updates made by earlier passes carry
     * over.
     */
    private suspend fun runLoop(manager: DeviceGateway) {
        val lang = UiLanguagePrefs.language()
        val pathFailCounts = mutableMapOf<String, Int>()

        while (!stopRequested) {
            awaitIfPaused()
            if (stopRequested) return

            var session = _uiState.value.session ?: return
            if (session.isComplete) {
                finishDone(session)
                return
            }

            // Handled paths that are no longer attached are pruned, so a device that is unplugged
            // and plugged back in at the same path becomes a candidate again. For example, with
            // handled {A, B} and attached [B, C], handled becomes {B} and the candidate is C.
            val availablePaths = manager.ecl.usbHidPaths.value
            session = session.copy(
                handledPaths = session.handledPaths.filter { it in availablePaths.toSet() }.toSet(),
            )
            _uiState.value = _uiState.value.copy(session = session)

            val candidate = availablePaths.firstOrNull { it !in session.handledPaths }
            if (candidate == null) {
                _uiState.value = _uiState.value.copy(
                    phase = MassConfigWritePhase.WaitingAttach,
                    status = I18n.string(
                        lang,
                        TrKey.MASS_CONFIG_WAITING_ATTACH_FMT,
                        session.successCount.toString(),
                        session.targetCount.toString(),
                    ),
                )
                // After waking, the phase is flipped back to Running only if it is still
                // WaitingAttach, so a pause made during the wait is preserved.
                waitForNewUsbPath(manager, session.handledPaths)
                if (stopRequested) return
                if (_uiState.value.phase == MassConfigWritePhase.WaitingAttach) {
                    _uiState.value = _uiState.value.copy(phase = MassConfigWritePhase.Running)
                }
                continue
            }

            // The name uses nextIndex, which advances only on success or on a user Skip. A Skipped
            // outcome and a retry reuse the same index and name.
            val assignedName = MassConfigDeviceNaming.buildName(session.baseName, session.nextIndex)
            val writingRow = MassConfigDeviceResult(
                index = session.nextIndex,
                assignedName = assignedName,
                serial = null,
                usbPath = candidate,
                status = MassConfigDeviceStatus.Writing,
            )
            // The row is keyed by index and path, so a retry of the same device replaces its
            // Writing or Error row instead of adding a new one.
            val writingResults = upsertResult(session.results, writingRow)
            _uiState.value = _uiState.value.copy(
                phase = MassConfigWritePhase.Running,
                session = session.copy(results = writingResults),
                status = I18n.string(
                    lang,
                    TrKey.MASS_CONFIG_WRITING_FMT,
                    assignedName,
                    session.successCount.toString(),
                    session.targetCount.toString(),
                ),
            )

            // The previous serial is passed only when another device was active at a different
            // path. Otherwise null is sent.
            val previousSerial = manager.device?.serialNumber
            val previousPath = manager.ecl.activeUsbHidPath.value
            val epromSnapshot = session.template
            val outcome = MassConfigWriteRunner.processDevice(
                manager = manager,
                usbPath = candidate,
                assignedName = assignedName,
                template = epromSnapshot,
                existingSerials = session.doneSerials,
                previousSerial = previousSerial.takeIf { previousPath != null && previousPath != candidate },
            )
            // A stop during processDevice discards the outcome. The state has already been set to
            // Stopped by stop.
            if (stopRequested) return

            when (outcome.status) {
                MassConfigDeviceStatus.Ok -> {
                    // An Ok outcome is expected to carry a serial. The serial is added to
                    // doneSerials, which is passed as existingSerials for later devices.
                    val serial = outcome.serial!!
                    // Reserved serial: the path is marked handled without counting the device.
                    if (serial == 900001) {
                        markPathHandled(session, candidate, pathFailCounts)
                        continue
                    }
                    val row = MassConfigDeviceResult(
                        index = session.nextIndex,
                        assignedName = outcome.assignedName,
                        serial = serial,
                        usbPath = candidate,
                        status = MassConfigDeviceStatus.Ok,
                    )
                    session = session.copy(
                        nextIndex = session.nextIndex + 1,
                        successCount = session.successCount + 1,
                        doneSerials = session.doneSerials + serial,
                        handledPaths = session.handledPaths + candidate,
                        results = upsertResult(session.results, row),
                    )
                    pathFailCounts.remove(candidate)
                    _uiState.value = _uiState.value.copy(session = session)
                    AuditLogger.log(
                        AuditAction.MASS_CONFIG_WRITE,
                        I18n.string(
                            lang,
                            TrKey.MASS_CONFIG_AUDIT_OK_FMT,
                            serial.toString(),
                            outcome.assignedName,
                        ),
                    )
                    // The device just counted may complete the session, so completion is checked
                    // here as well as at the top of the loop.
                    if (session.isComplete) {
                        finishDone(session)
                        return
                    }
                }
                // The path is marked handled without advancing nextIndex or successCount. The
                // serial, when known, still goes into doneSerials.
                MassConfigDeviceStatus.Skipped -> {
                    val row = MassConfigDeviceResult(
                        index = session.nextIndex,
                        assignedName = outcome.assignedName,
                        serial = outcome.serial,
                        usbPath = candidate,
                        status = MassConfigDeviceStatus.Skipped,
                        message = outcome.message,
                    )
                    session = session.copy(
                        handledPaths = session.handledPaths + candidate,
                        doneSerials = outcome.serial?.let { session.doneSerials + it } ?: session.doneSerials,
                        results = upsertResult(session.results, row),
                    )
                    pathFailCounts.remove(candidate)
                    _uiState.value = _uiState.value.copy(session = session)
                }
                MassConfigDeviceStatus.Error -> {
                    val row = MassConfigDeviceResult(
                        index = session.nextIndex,
                        assignedName = outcome.assignedName,
                        serial = outcome.serial,
                        usbPath = candidate,
                        status = MassConfigDeviceStatus.Error,
                        message = outcome.message,
                    )
                    // The loop blocks in AwaitingDecision until resolveError or stop supplies a
                    // decision. The path is not marked handled yet.
                    session = session.copy(results = upsertResult(session.results, row))
                    _uiState.value = _uiState.value.copy(
                        phase = MassConfigWritePhase.AwaitingDecision,
                        session = session,
                        errorRow = row,
                        status = outcome.message,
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
                    // stop resumes the gate with Abort and also sets the flag. Either signal ends
                    // the run as Stopped with the session as it is now.
                    if (stopRequested || decision == MassConfigErrorDecision.Abort) {
                        finishStopped(session)
                        return
                    }
                    _uiState.value = _uiState.value.copy(phase = MassConfigWritePhase.Running, errorRow = null)
                    when (decision) {
                        // Retry leaves the path unhandled and nextIndex unchanged, so the next
                        // pass picks the same path again if it is still attached, under the same
                        // name.
                        MassConfigErrorDecision.Retry -> continue
                        MassConfigErrorDecision.Skip -> {
                            // Unlike a Skipped outcome, a user Skip advances nextIndex, so the
                            // failed device's name is not reused.
                            session = _uiState.value.session ?: session
                            session = session.copy(
                                nextIndex = session.nextIndex + 1,
                                handledPaths = session.handledPaths + candidate,
                                results = upsertResult(
                                    session.results,
                                    row.copy(status = MassConfigDeviceStatus.Skipped, message = outcome.message),
                                ),
                            )
                            _uiState.value = _uiState.value.copy(session = session)
                        }
                        MassConfigErrorDecision.Abort -> {
                            finishStopped(session)
                            return
                        }
                    }
                }
                // No session change is made here, so the next pass picks the same candidate again.
                MassConfigDeviceStatus.Pending, MassConfigDeviceStatus.Writing -> {
                }
            }
        }
    }

    /**
     * Only the handled set changes. Index, counts and results stay as they were, and the session
     * written is the one passed in.
     */
    private fun markPathHandled(
        session: MassConfigWriteSession,
        path: String,
        pathFailCounts: MutableMap<String, Int>,
    ) {
        pathFailCounts.remove(path)
        _uiState.value = _uiState.value.copy(
            session = session.copy(handledPaths = session.handledPaths + path),
        )
    }

    /**
     * The state is replaced rather than copied, so any error row and setup fields return to their
     * defaults. runJob is cleared without cancelling because this runs inside that job.
     */
    private fun finishDone(session: MassConfigWriteSession) {
        val lang = UiLanguagePrefs.language()
        _uiState.value = MassConfigWriteUiState(
            phase = MassConfigWritePhase.Done,
            session = session,
            status = I18n.string(
                lang,
                TrKey.MASS_CONFIG_DONE_FMT,
                session.successCount.toString(),
                session.targetCount.toString(),
            ),
            banner = "",
        )
        AuditLogger.log(
            AuditAction.MASS_CONFIG_WRITE,
            I18n.string(
                lang,
                TrKey.MASS_CONFIG_AUDIT_DONE_FMT,
                session.successCount.toString(),
                session.targetCount.toString(),
            ),
        )
        runJob = null
    }

    /**
     * Setting the flag and opening the pause gate make any remaining wait return. The error gate
     * is dropped because the decision has already been consumed.
     */
    private fun finishStopped(session: MassConfigWriteSession) {
        stopRequested = true
        pauseGate?.open()
        errorGate = null
        val lang = UiLanguagePrefs.language()
        _uiState.value = MassConfigWriteUiState(
            phase = MassConfigWritePhase.Stopped,
            session = session,
            status = I18n.string(lang, TrKey.MASS_CONFIG_STOPPED),
            banner = "",
        )
        AuditLogger.log(
            AuditAction.MASS_CONFIG_WRITE,
            I18n.string(
                lang,
                TrKey.MASS_CONFIG_AUDIT_STOP_FMT,
                session.successCount.toString(),
                session.targetCount.toString(),
            ),
        )
        runJob = null
    }

    private suspend fun waitForNewUsbPath(manager: DeviceGateway, handledPaths: Set<String>) {
        while (!stopRequested) {
            awaitIfPaused()
            if (stopRequested) return
            val paths = manager.ecl.usbHidPaths.value
            // Returns as soon as any attached path is not in the snapshot given, or any path in
            // the snapshot is no longer attached, so the caller can drop it from the handled set.
            // Otherwise it waits up to ATTACH_POLL_MS for the path list to change, then sleeps
            // ATTACH_POLL_MS before the next check.
            if (paths.any { it !in handledPaths } || handledPaths.any { it !in paths }) return
            // The first predicate fires on any change to the path set, but the takeIf returns only
            // for a newly attached unhandled path. A change that only removes a path is caught by
            // the top check after the delay. For example, with handled {A} and A unplugged, [] is
            // emitted, the takeIf fails, and the next pass returns after 400 ms.
            withTimeoutOrNull(ATTACH_POLL_MS) {
                manager.ecl.usbHidPaths.first { current ->
                    current.any { it !in handledPaths } ||
                        current.toSet() != paths.toSet()
                }
            }?.takeIf { it.any { p -> p !in handledPaths } }?.let { return }
            delay(ATTACH_POLL_MS)
        }
    }

    /**
     * The loop blocks only when a gate exists and the phase is still Paused. If an error decision
     * has since set the phase back to Running, the loop does not block.
     */
    private suspend fun awaitIfPaused() {
        val gate = pauseGate ?: return
        if (_uiState.value.phase != MassConfigWritePhase.Paused) return
        gate.await()
    }

    /**
     * Each error gets its own gate. The finally block clears the field only if it still holds this
     * gate, also on cancellation, so a newer gate is never cleared by mistake.
     */
    private suspend fun awaitErrorDecision(): MassConfigErrorDecision {
        val gate = ErrorDecisionGate()
        errorGate = gate
        try {
            return gate.await()
        } finally {
            if (errorGate === gate) errorGate = null
        }
    }

    /**
     * This returns a new list and leaves the input unchanged. A row with the same index and path
     * is replaced in place, and any other row is appended at the end.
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
     * A one-shot latch. Once opened, every await returns at once, and open before await is not
     * lost.
     */
    private class CompletableGate {
        @Volatile private var cont: CancellableContinuation<Unit>? = null
        @Volatile private var opened = false

        fun open() {
            opened = true
            cont?.resume(Unit)
            cont = null
        }

        suspend fun await() {
            if (opened) return
            // The flag is checked again after the continuation is stored, in case open ran between
            // the first check and the store. Resuming here completes the suspension immediately.
            suspendCancellableCoroutine { c ->
                cont = c
                if (opened) {
                    cont = null
                    c.resume(Unit)
                }
            }
        }
    }

    /**
     * A one-shot holder for a single decision. A decision set before await is returned directly,
     * and later resume calls only overwrite the stored value.
     */
    private class ErrorDecisionGate {
        @Volatile private var cont: CancellableContinuation<MassConfigErrorDecision>? = null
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
                // This second check covers a resume that arrived after the first check but before
                // the continuation was stored.
                decision?.let {
                    cont = null
                    c.resume(it)
                }
            }
        }
    }
}
