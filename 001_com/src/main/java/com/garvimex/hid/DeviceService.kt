/*
 * Finds the supported USB HID instruments, keeps each one open under its device path, and runs
 * blocking request/response reports against one chosen path. start() sets the shared DeviceManager
 * as delegate, registers this listener and starts HidServices (except in winlegacy mode), then
 * queues a debounced checkDevices and starts a poll loop. checkDevices enumerates devices outside
 * usbLock, closes paths that disappeared, opens new ones and reports connect, disconnect and
 * switch events to the delegate. performReport takes hidIoMonitor and then usbLock, writes the
 * command and polls reads until a reply echoing the command byte arrives. On macOS, hid4java calls
 * are handed to one native executor thread.
 */
package com.garvimex.hid

import com.garvimex.common.Platform
import com.garvimex.common.currentPlatform
import com.garvimex.logging.AppLogger
import org.hid4java.HidDevice
import org.hid4java.HidManager
import org.hid4java.HidServices
import org.hid4java.HidServicesListener
import org.hid4java.HidServicesSpecification
import org.hid4java.ScanMode
import org.hid4java.event.HidServicesEvent
import org.hid4java.jna.HidApi
import org.hid4java.jna.HidDeviceInfoStructure
import org.hid4java.jna.HidDeviceStructure
import java.lang.reflect.Constructor
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * There is a single instance, created privately in the companion object; every public entry point
 * lives in the companion and reaches the instance's state through it.
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
class DeviceService private constructor() : HidServicesListener {

    /**
     * Guards openHidByPath and activeHidPath. performReport holds this lock for a whole write/read
     * exchange, so opening or closing a path waits for any report that is still running.
     */
    private val usbLock = Any()

    /** Все открытые Garvimex HID, ключ — [HidDevice.getPath]. */
    private val openHidByPath = LinkedHashMap<String, HidDevice>()

    /** Текущий интерфейс для обмена отчётами. */
    private var activeHidPath: String? = null

    /**
     * Set to the companion's manager by start(); until then every delegate?. call is a no-op.
     */
    private var delegate: DeviceServiceDelegate? = null

    /**
     * Serializes replacing scheduledCheckThread, so a new debounce thread never races with the
     * interrupt of the previous one.
     */
    private val checkScheduleLock = Any()
    /**
     * Serializes starting and stopping pollThread for the same reason.
     */
    private val pollLock = Any()
    @Volatile
    private var scheduledCheckThread: Thread? = null
    @Volatile
    private var pollThread: Thread? = null

    /** Последний увиденный набор Garvimex path — чтобы не спамить checkDevices. */
    @Volatile
    private var lastAttachedPathsSnapshot: Set<String>? = null

    /**
     * Wall-clock milliseconds of the last getFullInfo request, used by requestFullInfoIfNeeded for
     * its 20-second winlegacy retry throttle.
     */
    private val lastFullInfoRetryAt = AtomicLong(0L)

    /**
     * Every map key, stale check and snapshot goes through this one function, so they all compare
     * the same strings.
     */
    private fun stablePath(device: HidDevice): String = device.path

    /**
     * The keys are copied under usbLock and the delegate is called after the lock is released, so
     * a delegate that calls back into this class does not run while usbLock is held.
     */
    private fun notifyPathsChanged() {
        val paths = synchronized(usbLock) { openHidByPath.keys.toList() }
        delegate?.usbHidPathsChanged(paths)
    }

    /**
     * Returns true only when this device becomes the active path because none was active. It
     * returns false for a path that is already open, for a failed open, and for a device added
     * next to an existing active one. Opening happens inside usbLock, so two concurrent checks
     * cannot open the same path twice.
     */
    private fun tryOpenAndRegister(hidDevice: HidDevice): Boolean {
        val path = stablePath(hidDevice)
        synchronized(usbLock) {
            if (openHidByPath.containsKey(path)) {
                return false
            }

            // In winlegacy mode, opening goes through a fallback chain instead of a single open().
            val opened = if (isWinLegacyDesktop()) {
                openWinLegacyHid(hidDevice, path)
            } else {
                hidDevice.open()
            }
            if (!opened) {
                AppLogger.warn("HID", "open failed for $path")
                if (isWinLegacyDesktop()) {
                    WinHidPathEnumerator.writeDebug("open failed path=$path")
                }
                return false
            }
            // Reads are switched to blocking mode; if the switch fails, the device is still
            // registered.
            runCatching {
                // Блокирующее чтение; ошибка переключения игнорируется.
                hidDevice.setNonBlocking(false)
            }

            openHidByPath[path] = hidDevice
            // The first device opened while nothing is active becomes active. Later devices are
            // only added to the map. For example, if A opens and then B, A stays active.
            val firstInSession = activeHidPath == null
            if (firstInSession) {
                activeHidPath = path
            }
            AppLogger.info("HID", "Device opened: path=$path firstInSession=$firstInSession")
            if (isWinLegacyDesktop()) {
                WinHidPathEnumerator.writeDebug("opened path=$path firstInSession=$firstInSession")
                println("HID opened firstInSession=$firstInSession $path")
            }
            return firstInSession
        }
    }

    /**
     * Tries, in order: the library's own open(), a raw hidapi open by path, and then raw opens by
     * VID with product 0x003f and then 0x0204. Any raw handle that opens is injected into
     * hidDevice. Returns false only when all of these fail.
     */
    private fun openWinLegacyHid(hidDevice: HidDevice, path: String): Boolean {
        WinHidPathEnumerator.writeDebug("tryOpen path=$path")
        if (path.isNotBlank() && hidDevice.open()) {
            WinHidPathEnumerator.writeDebug("open(path) ok")
            return true
        }
        val opened = when {
            path.isNotBlank() -> HidApi.open(path)
            else -> null
        }
        if (opened != null) {
            return injectOpenedHandle(hidDevice, opened, path)
        }

        // Used only to build the debug message.
        val vidHex = VID.toString(16)
        WinHidPathEnumerator.writeDebug("open_path failed, try vid/pid 0x$vidHex/0x003f")
        val byVidPid = HidApi.open(VID, 0x003f, null)
        if (byVidPid != null) {
            return injectOpenedHandle(hidDevice, byVidPid, path)
        }
        val byVidPid2 = HidApi.open(VID, 0x0204, null)
        if (byVidPid2 != null) {
            return injectOpenedHandle(hidDevice, byVidPid2, path)
        }

        WinHidPathEnumerator.writeDebug("hid_open all failed")
        return false
    }

    /**
     * Stores the raw handle in HidDevice's private field through reflection, so later read and
     * write calls on hidDevice use it. If the reflection fails, the handle is closed so it is not
     * left open, and false is returned.
     */
    private fun injectOpenedHandle(
        hidDevice: HidDevice,
        handle: HidDeviceStructure,
        path: String,
    ): Boolean {
        return runCatching {
            val field = HidDevice::class.java.getDeclaredField("hidDeviceStructure")
            field.isAccessible = true
            field.set(hidDevice, handle)
            WinHidPathEnumerator.writeDebug("injected hid handle for $path")
            true
        }.getOrElse { e ->
            WinHidPathEnumerator.writeDebug("inject handle failed: ${e.message}")
            runCatching { HidApi.close(handle) }
            false
        }
    }

    /**
     * Removes and closes one path, then notifies listeners. The return inside synchronized leaves
     * the whole function when the path is not open, so nothing is reported in that case. The
     * Snapshot captures the outcome under the lock so the delegate can be called after the lock is
     * released.
     */
    private fun closeHidSlot(path: String) {
        data class Snapshot(
            val activeAfter: String?,
            val empty: Boolean,
            val wasActive: Boolean,
        )

        val snap = synchronized(usbLock) {
            val hid = openHidByPath.remove(path) ?: return
            try {
                hid.close()
            } catch (e: Exception) {
                AppLogger.warn("HID", "close error: path=$path", e)
            }
            val wasActive = activeHidPath == path
            /**
             * The first remaining key, in insertion order, takes over as active. For example, with
             * A (active), B and C open, closing A makes B active.
             */
            if (wasActive) {
                activeHidPath = openHidByPath.keys.firstOrNull()
            }
            Snapshot(
                activeAfter = activeHidPath,
                empty = openHidByPath.isEmpty(),
                wasActive = wasActive,
            )
        }
        AppLogger.info("HID", "Device closed: path=$path active=${snap.activeAfter} empty=${snap.empty}")
        notifyPathsChanged()
        // Becoming empty reports only a disconnect. A switch is reported only when the active path
        // was removed and another one took its place. Closing a path that was not active reports
        // neither.
        when {
            snap.empty -> delegate?.didDisconnectDevice()
            snap.wasActive && snap.activeAfter != null -> delegate?.activeHidSwitched()
        }
    }

    /**
     * Errors from close() are logged and do not stop the loop; the map is cleared anyway. A
     * disconnect is reported even when nothing was open.
     */
    private fun closeAllHidSlotsQuiet() {
        synchronized(usbLock) {
            for (hid in openHidByPath.values) {
                try {
                    hid.close()
                } catch (e: Exception) {
                    AppLogger.warn("HID", "closeAll: $e", e)
                }
            }
            openHidByPath.clear()
            activeHidPath = null
        }
        notifyPathsChanged()
        delegate?.didDisconnectDevice()
    }

    /**
     * The deferral check comes first, so a deferred call changes neither the timestamp nor
     * anything else. On a first connection getFullInfo is requested at once. Otherwise it is
     * retried only in winlegacy mode, only while manager.device is null, and at most once every 20
     * s. For example, with the last request at 0 ms and 8 s polls, the checks at 8 000 and 16 000
     * ms return early and the check at 24 000 ms requests again.
     */
    private fun requestFullInfoIfNeeded(firstInSession: Boolean) {
        if (delegate?.shouldDeferGetFullInfoAfterUsbAttach() == true) {
            AppLogger.debug("HID", "defer getFullInfo (legacy sequence in progress)")
            return
        }
        val hidOpen = synchronized(usbLock) { openHidByPath.isNotEmpty() }
        if (!hidOpen) {
            return
        }
        if (firstInSession) {
            lastFullInfoRetryAt.set(System.currentTimeMillis())
            manager.instrument.getFullInfo()
            return
        }

        if (!isWinLegacyDesktop()) {
            return
        }
        if (manager.device != null) {
            return
        }
        val now = System.currentTimeMillis()
        if (now - lastFullInfoRetryAt.get() < 20_000L) {
            return
        }
        lastFullInfoRetryAt.set(now)
        WinHidPathEnumerator.writeDebug("retry getFullInfo (HID open, uiDevice=null)")
        println("HID retry getFullInfo")
        manager.instrument.getFullInfo()
    }

    /** Периодический опрос Garvimex HID в фоновом daemon-потоке. */
    private fun startGarvimexPollLoop() {
        // On macOS a separate loop hands each check to the native executor; the loop here runs
        // checkDevices directly on the poll thread.
        if (currentPlatform == Platform.MACOS) {
            startMacNativePollLoop()
            return
        }
        synchronized(pollLock) {
            // Interrupting any previous loop keeps a restart from leaving two loops running. An
            // interrupt during sleep ends the loop, and so does started becoming false.
            pollThread?.interrupt()
            pollThread = Thread({
                while (started.get()) {
                    try {
                        Thread.sleep(hidPollIntervalMs())
                    } catch (_: InterruptedException) {
                        break
                    }
                    if (!started.get()) {
                        break
                    }
                    checkDevices()
                }
            }, "EClerk-HID-Poll").apply {
                isDaemon = true
                start()
            }
        }
    }

    private fun startMacNativePollLoop() {
        synchronized(pollLock) {
            // The loop sleeps on its own thread and only hands each check to the native executor,
            // so other queued native work keeps running. An interrupt ends the loop.
            pollThread?.interrupt()
            // This loop always uses GARVIMEX_POLL_INTERVAL_MS, not the winlegacy-aware
            // hidPollIntervalMs().
            pollThread = Thread({
                while (started.get()) {
                    try { Thread.sleep(GARVIMEX_POLL_INTERVAL_MS) } catch (_: InterruptedException) { break }
                    if (!started.get()) break
                    runOnMacHidNative { if (started.get()) checkDevices() }
                }
            }, "EClerk-HID-Poll").apply {
                isDaemon = true
                start()
            }
        }
    }

    /**
     * The interrupt stops the loop at its next sleep. A checkDevices call that is already running
     * finishes first.
     */
    private fun stopGarvimexPollLoop() {
        synchronized(pollLock) {
            pollThread?.interrupt()
            pollThread = null
        }
    }

    /**
     * Ignored until start() has set started. On macOS each call queues a task that sleeps 200 ms
     * and then checks on the single native thread. These tasks are not cancelled, so a burst of
     * events runs several checks one after another.
     */
    private fun scheduleCheckDevices() {
        if (!started.get()) {
            return
        }
        if (currentPlatform == Platform.MACOS) {
            synchronized(checkScheduleLock) {
                macHidNativeExecutor.execute {
                    try { Thread.sleep(CHECK_DEBOUNCE_MS) } catch (_: InterruptedException) { return@execute }
                    if (!started.get()) return@execute
                    checkDevices()
                }
            }
            return
        }
        synchronized(checkScheduleLock) {
            // Elsewhere each call interrupts the pending thread and starts a new one, so only the
            // last event of a burst leads to a check. For example, events at 0, 50 and 120 ms give
            // a single check at about 320 ms.
            scheduledCheckThread?.interrupt()
            scheduledCheckThread = Thread({
                try {
                    Thread.sleep(CHECK_DEBOUNCE_MS)
                } catch (_: InterruptedException) {
                    return@Thread
                }
                if (!started.get()) {
                    return@Thread
                }
                checkDevices()
            }, "EClerk-HID-Check").apply {
                isDaemon = true
                start()
            }
        }
    }

    /**
     * Compares the enumerated set of paths with the open set. Open paths that are no longer listed
     * are closed, and unopened listed devices are opened. Delegate events follow, then the
     * full-info logic. If enumeration fails it returns an empty list, so every open path counts as
     * stale and is closed.
     */
    private fun checkDevices() {
        val startedAt = System.nanoTime()
        var attachedCount = 0
        var staleCount = 0
        var stateChanged = false
        try {
            // Перечисление устройств выполняется вне usbLock.
            val attached = garvimexAttachedDevices()
            attachedCount = attached.size
            val attachedPaths = attached.map { stablePath(it) }.toSet()
            val openPaths = synchronized(usbLock) { openHidByPath.keys.toSet() }
            val stalePaths = openPaths.filterNot { it in attachedPaths }
            staleCount = stalePaths.size
            val needsOpen = attached.any { stablePath(it) !in openPaths }

            // This fast path needs no stale paths, nothing to open, and the same set as the last
            // full pass. The snapshot starts null, so the first call after start or reset always
            // takes the full path.
            if (stalePaths.isEmpty() && !needsOpen && attachedPaths == lastAttachedPathsSnapshot) {
                AppLogger.trace("HID") { "checkDevices: unchanged (${attached.size} garvimex)" }
                requestFullInfoIfNeeded(firstInSession = false)
                return
            }

            stateChanged = true
            lastAttachedPathsSnapshot = attachedPaths

            for (path in stalePaths) {
                closeHidSlot(path)
            }

            var anyFirstInSession = false
            for (hid in attached) {
                // Each device is checked again under the lock, because a detach handler may have
                // changed the map since openPaths was read. Paths are announced after every
                // attempt, including failed ones.
                if (synchronized(usbLock) { !openHidByPath.containsKey(stablePath(hid)) }) {
                    val first = tryOpenAndRegister(hid)
                    anyFirstInSession = anyFirstInSession || first
                    notifyPathsChanged()
                }
            }

            // A connect is reported only when a device became active from a state with none
            // active.
            if (anyFirstInSession) {
                delegate?.didConnectDevice()
            }
            requestFullInfoIfNeeded(firstInSession = anyFirstInSession)
        } finally {
            // Takes at least 500 ms → warn; a changed device set → info; otherwise debug. This
            // runs even when enumeration or opening throws.
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000L
            val summary = "checkDevices: attached=$attachedCount stale=$staleCount elapsed=${elapsedMs}ms"
            when {
                elapsedMs >= 500L -> AppLogger.warn("HID", summary)
                stateChanged -> AppLogger.info("HID", summary)
                else -> AppLogger.debug("HID", summary)
            }
        }
    }

    /**
     * Events from other devices are only traced. A matching attach does not open anything itself;
     * opening is left to the debounced checkDevices.
     */
    override fun hidDeviceAttached(event: HidServicesEvent?) {
        val hid = event?.hidDevice ?: return
        if (!isGarvimexInstrument(hid)) {
            AppLogger.trace("HID") {
                "hidDeviceAttached ignored: vid=0x${hid.vendorId.toString(16)} pid=0x${hid.productId.toString(16)}"
            }
            return
        }
        AppLogger.debug("HID", "hidDeviceAttached garvimex path=${stablePath(hid)}")
        scheduleCheckDevices()
    }

    override fun hidDeviceDetached(event: HidServicesEvent?) {
        val hid = event?.hidDevice
        val path = hid?.let { stablePath(it) }
        // Non-matching detaches return early; only ones that had a path are traced.
        if (hid == null || path == null || !isGarvimexInstrument(hid)) {
            if (path != null) {
                AppLogger.trace("HID") { "hidDeviceDetached ignored (non-garvimex): $path" }
            }
            return
        }
        AppLogger.debug("HID", "hidDeviceDetached garvimex path=$path")
        // On macOS the close runs on the native thread, and the follow-up check is queued from
        // there.
        runOnMacHidNative {
            if (synchronized(usbLock) { openHidByPath.containsKey(path) }) {
                closeHidSlot(path)
            }
            scheduleCheckDevices()
        }
    }

    /**
     * Failures are only logged; no slot is closed here.
     */
    override fun hidFailure(event: HidServicesEvent?) {
        AppLogger.warn("HID", "hidFailure: $event")
    }

    /**
     * Received data is only traced; report replies are read directly by performReport.
     */
    override fun hidDataReceived(event: HidServicesEvent?) {
        AppLogger.trace("HID") { "hidDataReceived: $event" }
    }

    /**
     * Holds the state shared across the process: the single instance, the started flags, the
     * HidServices object, the timing constants and every public entry point.
     */
    companion object {
        /**
         * A device matches only when both this vendor id and one of SUPPORTED_PIDS match.
         */
        private const val VID = 1240
        private val SUPPORTED_PIDS = setOf(
            0x0204, // 516
            0x003f, // 63
        )

        /**
         * Number of write-then-read rounds per report. Winlegacy uses fewer rounds with longer
         * read timeouts.
         */
        private const val RETRIES = 3
        private const val RETRIES_WINLEGACY = 2
        /**
         * Read polls per round. At the 100 ms timeout, 25 polls last up to 2.5 s per round, or 7.5
         * s over 3 rounds. In winlegacy mode polls are capped at 8 × 750 ms = 6 s per round.
         */
        private const val READ_ATTEMPTS = 25
        private const val READ_ATTEMPTS_WINLEGACY = 8
        /**
         * In winlegacy mode every written packet is padded or truncated to this size.
         */
        private const val HID_REPORT_SIZE = 64

        /** Запомненный стиль записи на winlegacy: true — reportId=0, false — reportId=команда. */
        @Volatile
        private var winLegacyUseReportIdZero: Boolean? = null
        private const val HID_READ_TIMEOUT_MS = 100
        private const val HID_READ_TIMEOUT_WINLEGACY_MS = 750
        private const val HID_REPORT_BUFFER_SIZE = 64
        private const val READ_ATTEMPTS_ERASE = 300
        /**
         * 12 polls at 100 ms allow about 1.2 s per round.
         */
        private const val READ_ATTEMPTS_FAST = 12

        /** Debounce burst'а HID attach/detach событий. */
        private const val CHECK_DEBOUNCE_MS = 200L

        /**
         * Интервал авто-опроса Garvimex HID; опрос также закрывает пропавшие path,
         * для которых не пришло detach-событие.
         */
        private const val GARVIMEX_POLL_INTERVAL_MS = 2_500L
        private const val GARVIMEX_POLL_INTERVAL_WINLEGACY_MS = 8_000L

        private fun hidReadTimeoutMs(): Int =
            if (isWinLegacyDesktop()) HID_READ_TIMEOUT_WINLEGACY_MS else HID_READ_TIMEOUT_MS

        /** Режим winlegacy включается системным свойством eclerk.winLegacy. */
        private fun isWinLegacyDesktop(): Boolean =
            System.getProperty("eclerk.winLegacy", "false").equals("true", ignoreCase = true)

        /**
         * Used by the non-macOS poll loop and in the startup log line.
         */
        private fun hidPollIntervalMs(): Long =
            if (isWinLegacyDesktop()) GARVIMEX_POLL_INTERVAL_WINLEGACY_MS else GARVIMEX_POLL_INTERVAL_MS

        /**
         * Outer lock for report exchanges. In performReport and withHidTransaction it is always
         * taken before usbLock, so both paths lock in the same order.
         */
        private val hidIoMonitor = Any()

        /**
         * macOS: HID calls run on this single thread.
         * Not used on other platforms.
         */
        private const val MAC_HID_NATIVE_THREAD = "EClerk-HID-Native"
        /**
         * Created on first use, so non-macOS runs never start this thread. It is a daemon, so it
         * does not keep the JVM alive. Exceptions escaping execute() tasks reach the handler;
         * submit() results carry their exception in the Future instead.
         */
        private val macHidNativeExecutor: ExecutorService by lazy {
            Executors.newSingleThreadExecutor { r ->
                Thread(r, MAC_HID_NATIVE_THREAD).apply {
                    isDaemon = true
                    uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, e ->
                        AppLogger.warn("HID", "Uncaught on ${t.name}: ${e.message}", e)
                    }
                }
            }
        }

        /**
         * The check goes by thread name only.
         */
        private fun isMacHidNativeThread(): Boolean =
            Thread.currentThread().name == MAC_HID_NATIVE_THREAD

        /**
         * From any other thread on macOS, the block runs on the native thread and the caller waits
         * up to 60 s; Future.get throws on timeout or wraps the block's exception. Already on that
         * thread, or on another platform, it runs inline, because waiting on its own single-thread
         * executor would never finish.
         */
        private fun <T> callOnMacHidNative(block: () -> T): T =
            if (currentPlatform == Platform.MACOS && !isMacHidNativeThread()) {
                macHidNativeExecutor.submit(Callable { block() }).get(60, TimeUnit.SECONDS)
            } else {
                block()
            }

        /**
         * Fire-and-forget version: the caller does not wait, and exceptions go to the executor
         * thread's handler.
         */
        private fun runOnMacHidNative(block: () -> Unit) {
            if (currentPlatform == Platform.MACOS && !isMacHidNativeThread()) {
                macHidNativeExecutor.execute(block)
            } else {
                block()
            }
        }

        @Volatile
        private var hidServices: HidServices? = null
        /**
         * Double-checked lazy creation under the class lock, published through the volatile field.
         * On macOS, hidapi is set to non-exclusive opens and initialized before the services are
         * created.
         */
        private fun services(): HidServices {
            hidServices?.let { return it }
            synchronized(DeviceService::class.java) {
                hidServices?.let { return it }
                if (currentPlatform == Platform.MACOS) {
                    HidApi.darwinOpenDevicesNonExclusive = true
                    HidApi.init()
                }
                // Без сканирования шины и без автозапуска: Garvimex ищется точечным enumerate.
                val spec = HidServicesSpecification().apply {
                    scanMode = ScanMode.NO_SCAN
                    isAutoStart = false
                    isAutoDataRead = false
                }
                return HidManager.getHidServices(spec).also {
                    hidServices = it
                    AppLogger.info(
                        "HID",
                        if (isWinLegacyDesktop()) {
                            "HidServices NO_SCAN + SetupAPI HID paths (winlegacy), poll ${hidPollIntervalMs()}ms"
                        } else {
                            "HidServices ScanMode.NO_SCAN + garvimex VID-filtered poll every ${hidPollIntervalMs()}ms"
                        },
                    )
                }
            }
        }

        private fun isGarvimexInstrument(dev: HidDevice): Boolean =
            dev.vendorId == VID && dev.productId in SUPPORTED_PIDS

        /**
         * Подключённые Garvimex HID: на winlegacy через SetupAPI, иначе VID-filtered
         * `enumerateDevices` без скана всей шины.
         */
        private fun garvimexAttachedDevices(): List<HidDevice> = if (isWinLegacyDesktop()) {
            try {
                enumerateGarvimexViaSetupApi()
            } catch (e: Exception) {
                AppLogger.warn("HID", "winlegacy SetupAPI HID enum failed: ${e.message}", e)
                System.err.println("HID setupapi failed: ${e.message}")
                emptyList()
            }
        } else {
            try {
                enumerateGarvimexHidDevices()
            } catch (e: Exception) {
                AppLogger.warn("HID", "VID-filtered HID enum failed (no full-bus fallback)", e)
                emptyList()
            }
        }

        /** Winlegacy: пути Garvimex HID через SetupAPI. */
        private fun enumerateGarvimexViaSetupApi(): List<HidDevice> {
            // When nothing matches, all HID interfaces are logged with their ids so the log shows
            // what the system does list.
            val interfaces = WinHidPathEnumerator.findGarvimexHid(VID, SUPPORTED_PIDS)
            if (interfaces.isEmpty()) {
                val all = WinHidPathEnumerator.listHidInterfaces()
                val summary = all.joinToString { "${it.instanceId}|vid=0x${it.vendorId.toString(16)} pid=0x${it.productId.toString(16)}" }
                AppLogger.info("HID", "winlegacy SetupAPI no Garvimex; hid=${all.size} $summary")
                println("HID setupapi no Garvimex hid=${all.size} $summary")
                return emptyList()
            }
            AppLogger.info(
                "HID",
                "winlegacy SetupAPI garvimex=${interfaces.size}${interfaces.joinToString(
                    prefix = " ",
                ) { "pid=0x${it.productId.toString(16)} path=${it.path}" }}",
            )
            println("HID setupapi garvimex=${interfaces.size}${interfaces.joinToString(prefix = " ") { it.path }}")
            return wrapInfoAsHidDevices(interfaces.map { it.path to (it.vendorId to it.productId) })
        }

        /**
         * Builds each info structure by hand from path, VID and PID. write() copies the fields
         * into native memory, and its failure is ignored. Duplicate paths are dropped, keeping the
         * first one.
         */
        private fun wrapInfoAsHidDevices(items: List<Pair<String, Pair<Int, Int>>>): List<HidDevice> {
            val (deviceManager, spec, hidDeviceCtor) = hidDeviceConstruction()
            val out = LinkedHashMap<String, HidDevice>()
            for ((path, vidPid) in items) {
                val info = HidDeviceInfoStructure().apply {
                    this.path = path
                    vendor_id = vidPid.first.toShort()
                    product_id = vidPid.second.toShort()
                    runCatching { write() }
                }
                val hid = hidDeviceCtor.newInstance(info, deviceManager, spec)
                out.putIfAbsent(hid.path, hid)
            }
            return out.values.toList()
        }

        /**
         * Reflection reaches hid4java's private manager and specification so that HidDevice can be
         * built from raw info structures. If those members are missing, this throws, and
         * garvimexAttachedDevices turns that into an empty list.
         */
        private fun hidDeviceConstruction(): Triple<Any, HidServicesSpecification, Constructor<HidDevice>> {
            val services = services()
            val hidDeviceManagerField = HidServices::class.java.getDeclaredField("hidDeviceManager").apply {
                isAccessible = true
            }
            val deviceManager = hidDeviceManagerField.get(services)
                ?: error("HidServices.hidDeviceManager is null")

            val deviceManagerClass = Class.forName("org.hid4java.HidDeviceManager")
            val specField = deviceManagerClass.getDeclaredField("hidServicesSpecification").apply {
                isAccessible = true
            }
            val spec = specField.get(deviceManager) as HidServicesSpecification

            // Looks up the public constructor taking the info structure, the manager and the
            // specification, with types matching the two values read above.
            val hidDeviceCtor = HidDevice::class.java.getConstructor(
                HidDeviceInfoStructure::class.java,
                deviceManagerClass,
                HidServicesSpecification::class.java,
            )
            return Triple(deviceManager, spec, hidDeviceCtor)
        }

        /**
         * On macOS the function runs itself again on the native thread. Passing product 0 to
         * hidapi lists every product of the VID, so PIDs are filtered here.
         */
        private fun enumerateGarvimexHidDevices(): List<HidDevice> {
            if (currentPlatform == Platform.MACOS && !isMacHidNativeThread()) {
                return callOnMacHidNative { enumerateGarvimexHidDevices() }
            }
            val (deviceManager, spec, hidDeviceCtor) = hidDeviceConstruction()

            val found = LinkedHashMap<String, HidDevice>()
            val infoRoot = HidApi.enumerateDevices(VID, 0)
            try {
                var node: HidDeviceInfoStructure? = infoRoot
                while (node != null) {
                    // The structure fields are signed shorts, so masking gives the unsigned value:
                    // a stored -32768 becomes 32768.
                    val vid = node.vendor_id.toInt() and 0xffff
                    val pid = node.product_id.toInt() and 0xffff
                    if (vid == VID && pid in SUPPORTED_PIDS) {
                        val hid = hidDeviceCtor.newInstance(node, deviceManager, spec)
                        found.putIfAbsent(hid.path, hid)
                    }
                    node = if (node.hasNext()) node.next() else null
                }
            } finally {
                // The native enumeration list is freed even if building a HidDevice throws.
                infoRoot?.let { HidApi.freeEnumeration(it) }
            }
            return found.values.toList()
        }

        /**
         * The shared DeviceManager, used both as the delegate and for getFullInfo and config-write
         * state.
         */
        val manager = DeviceManager()
        private val instance = DeviceService()
        /**
         * True from a successful start() until stop(). startLaunching only keeps two background
         * starts from running at once.
         */
        private val started = AtomicBoolean(false)
        private val startLaunching = AtomicBoolean(false)

        /**
         * Both getters read under usbLock and return snapshots that do not change afterward.
         */
        val openHidPaths: List<String>
            get() = synchronized(instance.usbLock) { instance.openHidByPath.keys.toList() }
        val activeHidPath: String?
            get() = synchronized(instance.usbLock) { instance.activeHidPath }

        /**
         * On Android this calls start() synchronously, which only sets the delegate. Elsewhere at
         * most one background start thread runs at a time. startLaunching is cleared in finally,
         * so a failed start can be tried again later.
         */
        fun ensureStartedAsync() {
            if (currentPlatform == Platform.ANDROID) {
                start()
                return
            }
            if (started.get()) {
                return
            }
            if (!startLaunching.compareAndSet(false, true)) {
                return
            }
            Thread {
                try {
                    runCatching { start() }
                        .onFailure { t ->
                            AppLogger.warn("HID", "DeviceService background start failed: ${t.message}", t)
                        }
                } finally {
                    startLaunching.set(false)
                }
            }.apply {
                name = "EClerk-HID-Start"
                isDaemon = true
                start()
            }
        }

        /**
         * Returns true only when the path is open and differs from the current active path. A
         * running config write blocks the switch; it is checked both before and after taking the
         * lock. The delegate is notified after the lock is released. On Android it returns false.
         */
        fun setActiveHidPath(path: String): Boolean {
            if (currentPlatform == Platform.ANDROID) {
                if (path != "android-usb://eclerk") {
                    return false
                }
                return false
            }
            if (manager.instrument.configWriteInProgress.value) {
                return false
            }
            val changed = synchronized(instance.usbLock) {
                if (manager.instrument.configWriteInProgress.value) {
                    return false
                }
                if (!instance.openHidByPath.containsKey(path)) {
                    return false
                }
                if (instance.activeHidPath == path) {
                    return false
                }
                instance.activeHidPath = path
                true
            }
            if (changed) {
                instance.delegate?.activeHidSwitched()
            }
            return changed
        }

        /**
         * Order matters here. The delegate is set before the listener and the checks, so the first
         * events reach the manager. Any exception resets started and is rethrown, so a later call
         * can try again.
         */
        fun start() {
            if (currentPlatform == Platform.ANDROID) {
                AppLogger.info("HID", "DeviceService.start: hid4java disabled on Android")
                instance.delegate = manager
                return
            }
            if (!started.compareAndSet(false, true)) {
                AppLogger.debug("HID", "DeviceService.start ignored: already started")
                return
            }
            val startedAt = System.nanoTime()
            AppLogger.info(
                "HID",
                "DeviceService.start os=${System.getProperty("os.name")} ${System.getProperty("os.version")} " +
                    "java=${System.getProperty("java.version")} winLegacy=${System.getProperty("eclerk.winLegacy")}",
            )
            if (isWinLegacyDesktop()) {
                WinHidPathEnumerator.writeDebug(
                    "DeviceService.start java=${System.getProperty("java.version")} user.dir=${System.getProperty("user.dir")}",
                )
            }
            try {
                instance.delegate = manager
                // On macOS hid4java calls run on the native HID thread; elsewhere inline.
                callOnMacHidNative { services().addHidServicesListener(instance) }

                if (isWinLegacyDesktop()) {
                    // На winlegacy HidServices не запускается; устройства ищутся через SetupAPI в checkDevices.
                    WinHidPathEnumerator.writeDebug("skip HidServices.start() full-bus scan")
                } else {
                    callOnMacHidNative { services().start() }
                }

                // This enumeration is only logged and its result is discarded. Opening is left to
                // the scheduled check, and a failure here does not stop startup.
                runCatching {
                    val initial = garvimexAttachedDevices()
                    AppLogger.info(
                        "HID",
                        "initial Garvimex HID count=${initial.size}${initial.joinToString(prefix = " ") { dev ->
                            "pid=0x${dev.productId.toString(16)} path=${dev.path}"
                        }}",
                    )
                }.onFailure { e ->
                    AppLogger.warn("HID", "initial Garvimex HID enum failed: ${e.message}", e)
                }

                instance.scheduleCheckDevices()
                instance.startGarvimexPollLoop()
                val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000L
                val summary = "DeviceService.start completed in ${elapsedMs}ms"
                if (elapsedMs >= 1_000L) {
                    AppLogger.warn("HID", summary)
                } else {
                    AppLogger.info("HID", summary)
                }
            } catch (e: Exception) {
                started.set(false)
                throw e
            }
        }

        /**
         * started is cleared first, so pending debounced checks and poll iterations return. The
         * poll loop is stopped before slots are closed and services stopped, which happens on the
         * native thread on macOS.
         */
        fun stop() {
            if (currentPlatform == Platform.ANDROID) {
                AppLogger.info("HID", "DeviceService.stop: hid4java disabled on Android")
                return
            }
            if (!started.compareAndSet(true, false)) {
                AppLogger.debug("HID", "DeviceService.stop ignored: not started")
                return
            }
            AppLogger.info("HID", "DeviceService.stop")
            instance.stopGarvimexPollLoop()
            callOnMacHidNative {
                instance.closeAllHidSlotsQuiet()
                services().stop()
            }
        }

        /**
         * Closes all slots and clears the snapshot, so the next check takes the full path even if
         * the device set looks unchanged. That check is queued only while started is true.
         */
        fun reset() {
            if (currentPlatform == Platform.ANDROID) {
                AppLogger.info("HID", "DeviceService.reset: hid4java disabled on Android")
                manager.didDisconnectDevice()
                return
            }
            AppLogger.info("HID", "DeviceService.reset")
            callOnMacHidNative {
                instance.closeAllHidSlotsQuiet()
                instance.lastAttachedPathsSnapshot = null
            }
            instance.scheduleCheckDevices()
        }

        /**
         * Full variant: traced I/O, header validation and 25 read polls per round.
         */
        fun performReport(bytes: List<Byte>): ByteArray =
            performReport(bytes.toByteArray(), traceIo = true, validateHeader = true, readAttempts = READ_ATTEMPTS)

        /**
         * Fast variant: no tracing, no header validation and 12 polls per round.
         */
        fun performReportFast(message: ByteArray): ByteArray =
            performReport(message, traceIo = false, validateHeader = false, readAttempts = READ_ATTEMPTS_FAST)

        /** Выполняет [block] под hidIoMonitor и usbLock, исключая параллельные performReport. */
        internal inline fun <T> withHidTransaction(block: () -> T): T =
            synchronized(hidIoMonitor) {
                // Same lock order as performReport, so a block run here never overlaps a report
                // exchange.
                synchronized(instance.usbLock) { block() }
            }

        /** Обмен только через заданный path — без [setActiveHidPath], без смены `activeHidPath` в UI. */
        fun performReportOnPath(path: String, bytes: List<Byte>): ByteArray =
            performReport(
                bytes.toByteArray(),
                traceIo = false,
                validateHeader = true,
                readAttempts = READ_ATTEMPTS_FAST,
                pathOverride = path,
            )

        /**
         * Outside winlegacy the message is written unchanged, with its first byte as report id. In
         * winlegacy mode a 2-byte message becomes a 64-byte packet with 62 trailing zeros. Report
         * id 0 is tried first, then the command byte, and the first style that writes more than 0
         * bytes is remembered. Once remembered, only that style is tried. A result of 0 or less
         * means failure.
         */
        private fun writeHidReport(hidDevice: HidDevice, message: ByteArray): Int {
            if (!isWinLegacyDesktop()) {
                return hidDevice.write(message, message.size, message[0])
            }
            // Winlegacy: пакет дополняется до 64 байт; стиль reportId (0 или команда)
            // определяется первой успешной записью и запоминается.
            val packet = ByteArray(HID_REPORT_SIZE)
            message.copyInto(packet, endIndex = minOf(message.size, HID_REPORT_SIZE))
            val memoized = winLegacyUseReportIdZero
            if (memoized != null) {
                val reportId = if (memoized) 0.toByte() else message[0]
                return hidDevice.write(packet, HID_REPORT_SIZE, reportId)
            }
            val n0 = hidDevice.write(packet, HID_REPORT_SIZE, 0)
            if (n0 > 0) {
                winLegacyUseReportIdZero = true
                WinHidPathEnumerator.writeDebug("write style=reportId0 n=$n0")
                return n0
            }
            val err0 = hidDevice.lastErrorMessage
            val nCmd = hidDevice.write(packet, HID_REPORT_SIZE, message[0])
            if (nCmd > 0) {
                winLegacyUseReportIdZero = false
                WinHidPathEnumerator.writeDebug("write style=reportIdCmd n=$nCmd after reportId0=$n0 err0=$err0")
                return nCmd
            }
            WinHidPathEnumerator.writeDebug("write both failed n0=$n0 err0=$err0 nCmd=$nCmd err=${hidDevice.lastErrorMessage}")
            return nCmd
        }

        /**
         * Rejects an empty message before taking any lock. queueWaitMs measures only the wait for
         * hidIoMonitor. The target is pathOverride, else the active path. A missing or unopened
         * target fails at once, outside the retry loop.
         */
        private fun performReport(
            message: ByteArray,
            traceIo: Boolean,
            validateHeader: Boolean,
            readAttempts: Int,
            pathOverride: String? = null,
        ): ByteArray {
            if (currentPlatform == Platform.ANDROID) {
                throw UnsupportedOperationException("HID via DeviceService is disabled on Android; use DeviceManager transport")
            }
            require(message.isNotEmpty()) { "Empty report" }
            val command = message[0]
            val commandName = UsbCommands.fromByte(command)
            val startedAt = System.nanoTime()
            var queueWaitMs = 0L
            var attemptsUsed = 0
            var readPolls = 0
            var matched = false
            try {
                val queueStartedAt = System.nanoTime()
                synchronized(hidIoMonitor) {
                    queueWaitMs = (System.nanoTime() - queueStartedAt) / 1_000_000L
                    synchronized(instance.usbLock) {
                        val targetPath = pathOverride ?: instance.activeHidPath ?: error("Device is null")
                        val hidDevice = instance.openHidByPath[targetPath] ?: error("HID not open: $targetPath")
                        val retries = if (isWinLegacyDesktop()) RETRIES_WINLEGACY else RETRIES
                        // In winlegacy mode polls are capped: readAttempts 25 or 12 both become 8.
                        val polls = if (isWinLegacyDesktop()) readAttempts.coerceAtMost(READ_ATTEMPTS_WINLEGACY) else readAttempts
                        // Each round writes and then reads. An exception in a round other than the
                        // last is swallowed, and the next round writes again.
                        repeat(retries) { attempt ->
                            attemptsUsed = attempt + 1
                            try {
                                if (traceIo) {
                                    AppLogger.trace("HID-IO") { ">> $commandName ${message.take(10).map { it.toInt() }}" }
                                }
                                val written = writeHidReport(hidDevice, message)
                                if (isWinLegacyDesktop() && (written <= 0 || commandName == UsbCommands.GET_DEVICE_TYPE)) {
                                    WinHidPathEnumerator.writeDebug(
                                        "write $commandName n=$written size=${message.size} err=${hidDevice.lastErrorMessage} attempt=$attemptsUsed",
                                    )
                                }
                                if (written <= 0) {
                                    // On the last round the failed write throws; the catch below
                                    // wraps the error and rethrows it.
                                    if (attempt == retries - 1) {
                                        error("HID write failed for $commandName: ${hidDevice.lastErrorMessage}")
                                    }
                                    return@repeat
                                }
                                if (isWinLegacyDesktop()) {
                                    // Даём прибору обработать команду перед чтением ответа.
                                    Thread.sleep(40L)
                                }

                                val readTimeoutMs = hidReadTimeoutMs()
                                // RESET_DATA gets a read budget of about 30 s whatever the poll
                                // cap: 30 000 / 100 = 300 polls, or 30 000 / 750 = 40 in winlegacy
                                // mode.
                                val readTimeoutAttempts = if (commandName == UsbCommands.RESET_DATA) {
                                    30_000 / readTimeoutMs
                                } else {
                                    polls
                                }
                                repeat(readTimeoutAttempts) {
                                    readPolls++
                                    val buffer = ByteArray(HID_REPORT_BUFFER_SIZE)
                                    // read returns the byte count: 0 means the timeout ran out
                                    // with no data, and a negative value is an error that ends
                                    // this round.
                                    val read = hidDevice.read(buffer, readTimeoutMs)
                                    if (read < 0) {
                                        error("hid_read failed: ${hidDevice.lastErrorMessage}")
                                    }
                                    if (read == 0) return@repeat
                                    val response = buffer.copyOf(read)
                                    // A reply counts only if its first or second byte equals the
                                    // command. For command 0x05, both [0x05, …] and [0x00, 0x05,
                                    // …] count. Any other report is dropped and uses up one poll.
                                    if (response[0] != command && (response.size <= 1 || response[1] != command)) {
                                        return@repeat
                                    }
                                    if (validateHeader) {
                                        // If the header check throws, the catch below starts
                                        // another round with a fresh write, unless this was the
                                        // last round.
                                        ProtocolContract.requireReportHeader(response, command)
                                    }
                                    if (traceIo) {
                                        AppLogger.trace("HID-IO") { "<< $commandName ${response.take(10).map { it.toInt() }}" }
                                    }
                                    matched = true
                                    // repeat is inline, so this return leaves performReport itself
                                    // and releases both locks.
                                    return response
                                }
                            } catch (e: Exception) {
                                // Only the last round's exception escapes, wrapped in
                                // IllegalStateException; earlier ones are not logged.
                                if (attempt == retries - 1) {
                                    AppLogger.warn("HID-IO", "performReport failed (attempt ${attempt + 1}/$retries)", e)
                                    throw IllegalStateException("performReport failed for $commandName", e)
                                }
                            }
                        }
                        if (isWinLegacyDesktop()) {
                            WinHidPathEnumerator.writeDebug(
                                "no response $commandName attempts=$attemptsUsed reads=$readPolls",
                            )
                        }
                        // Reached when the last round wrote successfully but used up its polls
                        // without a matching reply.
                        error("No response for command $commandName")
                    }
                }
            } finally {
                // Takes at least 500 ms → warn; at least 100 ms or a listed command → info;
                // otherwise debug. The summary is logged for successes and failures alike.
                val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000L
                val summary = "performReport $commandName elapsed=${elapsedMs}ms queue=${queueWaitMs}ms attempts=$attemptsUsed reads=$readPolls matched=$matched"
                when {
                    elapsedMs >= 500L -> AppLogger.warn("HID-IO", summary)
                    elapsedMs >= 100L || shouldLogHidInfo(commandName) -> AppLogger.info("HID-IO", summary)
                    else -> AppLogger.debug("HID-IO", summary)
                }
            }
        }

        /**
         * These commands are always summarized at info level, whatever their duration.
         */
        private fun shouldLogHidInfo(command: UsbCommands): Boolean = when (command) {
            UsbCommands.TIME_GET,
            UsbCommands.GET_MEASURE_LAST,
            UsbCommands.GET_STATUS,
            UsbCommands.GET_DEVICE_TYPE,
            UsbCommands.GET_SERIAL_NUMBER,
            UsbCommands.GET_FIRMWARE_VERSION,
            UsbCommands.GET_CONFIG,
            UsbCommands.GET_ADJUST,
            -> true
            else -> false
        }

        /**
         * Always false on Android. Elsewhere it depends on a process-list scan.
         */
        fun hasLegacyProcessConflict(): Boolean {
            if (currentPlatform == Platform.ANDROID) {
                return false
            }
            return isLegacyAppRunning()
        }

        /**
         * Matched as substrings against the lowercased process list, so these hints have to be
         * lowercase.
         */
        private val legacyProcessHints = listOf(
            "eclerkm_reset.exe",
            "eclerk-mix.exe",
            "eclerk_mix.exe",
            "\\eclerkmreset\\eclerkm_reset.exe",
        )

        /**
         * Runs tasklist through cmd, reads all of its output, and waits for the process to exit.
         * Any exception, such as cmd being unavailable, yields false.
         */
        private fun isLegacyAppRunning(): Boolean {
            return try {
                val proc = ProcessBuilder("cmd", "/c", "tasklist /fo csv /nh").start()
                val output = proc.inputStream.bufferedReader().use { it.readText() }.lowercase()
                proc.waitFor()
                legacyProcessHints.any { output.contains(it) }
            } catch (e: Exception) {
                false
            }
        }
    }
}
