/*
 * Tracks the open HID devices whose vendor id is VID and whose product id is in SUPPORTED_PIDS,
 * keyed by device path, with one path marked active, and reports changes to a DeviceManager
 * delegate. checkDevices reconciles the open slots with a fresh enumeration: it closes paths that
 * vanished, opens new ones and fires didConnectDevice once when the first slot opens. It is
 * triggered by debounced hid4java attach and detach events and by a poll loop every 2.5 s. On
 * macOS, native HID work is funnelled through one single-thread executor via callOnMacHidNative
 * and runOnMacHidNative. performReport writes a request to the active or given path and reads
 * until a report echoes the command byte, holding hidIoMonitor and then usbLock. start must run
 * first; stop and reset close every slot.
 */
package com.garvimex.hid

import com.garvimex.common.Platform
import com.garvimex.common.currentPlatform
import com.garvimex.logging.AppLogger
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.hid4java.HidDevice
import org.hid4java.HidManager
import org.hid4java.HidServices
import org.hid4java.HidServicesListener
import org.hid4java.HidServicesSpecification
import org.hid4java.ScanMode
import org.hid4java.event.HidServicesEvent
import org.hid4java.jna.HidApi
import org.hid4java.jna.HidDeviceInfoStructure

/** HID layer: device list, open slots, `performReport`, legacy conflict check. */
class DeviceService private constructor() : HidServicesListener {

    /**
     * Guards openHidByPath and activeHidPath; every access to those two fields in this class takes
     * this lock.
     */
    private val usbLock = Any()
    /**
     * Serializes whole reconcile passes, so the poll loop, debounced checks and start never
     * interleave their open and close decisions.
     */
    private val checkDevicesLock = Any()
    /**
     * Holds only devices whose open() succeeded; a failed open leaves the path absent so the next
     * reconcile retries it.
     */
    private val openHidByPath = mutableMapOf<String, HidDevice>()
    /**
     * Invariant kept by every writer: null exactly when openHidByPath is empty, otherwise one of
     * its keys.
     */
    private var activeHidPath: String? = null
    private var delegate: DeviceServiceDelegate? = null
    /**
     * Guards replacement of the pending debounced check so that two callers cannot both keep a
     * thread.
     */
    private val checkScheduleLock = Any()
    private val pollLock = Any()
    @Volatile private var scheduledCheckThread: Thread? = null
    @Volatile private var pollThread: Thread? = null
    /** macOS: poll task on the single native HID executor. */
    @Volatile private var macPollFuture: Future<*>? = null
    /**
     * Path set seen by the last reconcile that acted; null forces the next checkDevices past its
     * early exit, which reset relies on.
     */
    @Volatile private var lastAttachedPathsSnapshot: Set<String>? = null

    /**
     * Slots, snapshots and enumeration results all match devices by this path, so a HidDevice from
     * a later enumeration finds its open slot by path, not by object identity.
     */
    private fun stablePath(hidDevice: HidDevice): String = hidDevice.path

    private fun notifyPathsChanged() {
        // The keys are copied under the lock and the delegate is called after it is released, so
        // delegate code never runs while usbLock is held.
        val paths = synchronized(usbLock) { openHidByPath.keys.toList() }
        delegate?.usbHidPathsChanged(paths)
    }

    /** Returns true if this call opened the **first** HID path in a session (0→1), i.e. fire [didConnectDevice] once for the whole EClerk device. */
    private fun tryOpenAndRegister(hidDevice: HidDevice): Boolean {
        val path = stablePath(hidDevice)
        synchronized(usbLock) {
            // An already-open path is neither reopened nor counted as first.
            if (openHidByPath.containsKey(path)) return false
            // A failed open is only logged; the path stays unregistered, so needsOpen in
            // checkDevices stays true and the open is retried.
            if (!hidDevice.open()) {
                AppLogger.warn("HID", "open failed for $path")
                return false
            }
            // Switches the handle to blocking mode; any exception is swallowed so that the device
            // is still registered.
            runCatching { hidDevice.setNonBlocking(false) }
            openHidByPath[path] = hidDevice
            // True only when no slot was active, which by the activeHidPath invariant means the
            // map was empty; opening A then B returns true, then false.
            val firstInSession = activeHidPath == null
            if (firstInSession) activeHidPath = path
            AppLogger.info("HID", "Device opened: path=$path firstInSession=$firstInSession")
            return firstInSession
        }
    }

    private fun closeHidSlot(path: String) {
        val ev = synchronized(usbLock) {
            // An unknown path returns at once, with no log and no delegate callback.
            val hid = openHidByPath.remove(path) ?: return
            try { hid.close() } catch (e: Exception) { AppLogger.warn("HID", "close error: path=$path", e) }
            val wasActive = activeHidPath == path
            // mutableMapOf keeps insertion order, so the earliest-opened remaining path becomes
            // active, or null when none remain.
            if (wasActive) activeHidPath = openHidByPath.keys.firstOrNull()
            // The results are captured under the lock so that the callbacks below act on one
            // consistent view.
            Triple(activeHidPath, openHidByPath.isEmpty(), wasActive)
        }
        val (newActive, becameEmpty, wasActive) = ev
        AppLogger.info("HID", "Device closed: path=$path active=$newActive empty=$becameEmpty")
        notifyPathsChanged()
        // At most one state callback: disconnect when the last slot closed, a switch when the
        // active slot moved elsewhere, none when a non-active slot closed.
        if (becameEmpty) {
            delegate?.didDisconnectDevice()
        } else if (wasActive && newActive != null) {
            delegate?.activeHidSwitched()
        }
    }

    /**
     * Closes every slot without per-slot callbacks: one paths-changed notice, then
     * didDisconnectDevice, which fires even when nothing was open.
     */
    private fun closeAllHidSlotsQuiet() {
        synchronized(usbLock) {
            openHidByPath.values.forEach {
                try { it.close() } catch (e: Exception) { AppLogger.warn("HID", "closeAll: $e", e) }
            }
            openHidByPath.clear()
            activeHidPath = null
        }
        notifyPathsChanged()
        delegate?.didDisconnectDevice()
    }

    /**
     * Periodically re-enumerates garvimex devices and reopens on path-set changes.
     */
    private fun startGarvimexPollLoop() {
        // On macOS each check must run on the native executor, so a separate loop is used.
        if (currentPlatform == Platform.MACOS) {
            startMacNativePollLoop()
            return
        }
        synchronized(pollLock) {
            // Interrupting the old thread ends its loop at the sleep, so calling this twice leaves
            // only one loop running.
            pollThread?.interrupt()
            pollThread = Thread {
                // Exits once stop clears started; the second check after the sleep catches a stop
                // that happened during it.
                while (started.get()) {
                    try { Thread.sleep(GARVIMEX_POLL_INTERVAL_MS) } catch (_: InterruptedException) { break }
                    if (!started.get()) break
                    checkDevices()
                }
            }.apply { isDaemon = true; name = "EClerk-HID-Poll" }
            pollThread?.start()
        }
    }

    private fun startMacNativePollLoop() {
        synchronized(pollLock) {
            // The loop sleeps on its own thread and runs each check as a separate task on the
            // native executor, so other native work can run between checks. Interrupting the
            // thread ends the loop at its sleep or while it waits for a check.
            macPollFuture?.cancel(true)
            pollThread?.interrupt()
            pollThread = Thread {
                while (started.get()) {
                    try { Thread.sleep(GARVIMEX_POLL_INTERVAL_MS) } catch (_: InterruptedException) { break }
                    if (!started.get()) break
                    try {
                        // Blocks the poll thread until the check finishes on the executor, so this
                        // loop queues at most one check at a time.
                        callOnMacHidNative { checkDevices() }
                    } catch (_: InterruptedException) {
                        break
                    }
                }
            }.apply { isDaemon = true; name = "EClerk-HID-Poll" }
            pollThread?.start()
        }
    }

    /**
     * Only signals the loops and drops their references; a checkDevices already in progress is not
     * waited for.
     */
    private fun stopGarvimexPollLoop() {
        synchronized(pollLock) {
            pollThread?.interrupt()
            pollThread = null
            macPollFuture?.cancel(true)
            macPollFuture = null
        }
    }

    /** Debounced reconcile (plug/unplug OS events + after framework open). */
    private fun scheduleCheckDevices() {
        // Before start, or after stop, requests are dropped.
        if (!started.get()) return
        if (currentPlatform == Platform.MACOS) {
            synchronized(checkScheduleLock) {
                // On macOS each request queues its own task, and each task sleeps 200 ms on the
                // single executor thread; a burst of events therefore gives one check per event,
                // run one after another.
                macHidNativeExecutor.execute {
                    try { Thread.sleep(CHECK_DEBOUNCE_MS) } catch (_: InterruptedException) { return@execute }
                    if (!started.get()) return@execute
                    checkDevices()
                }
            }
            return
        }
        synchronized(checkScheduleLock) {
            // Elsewhere a newer request interrupts the pending sleeper, so events collapse into
            // one check; for attaches at 0 ms and 150 ms, a single check runs at about 350 ms.
            scheduledCheckThread?.interrupt()
            scheduledCheckThread = Thread {
                try { Thread.sleep(CHECK_DEBOUNCE_MS) } catch (_: InterruptedException) { return@Thread }
                if (!started.get()) return@Thread
                checkDevices()
            }.apply { isDaemon = true; name = "EClerk-HID-Check" }.also { it.start() }
        }
    }

    /**
     * Open every new garvimex path; close slots that disappeared.
     */
    private fun checkDevices() {
        synchronized(checkDevicesLock) {
            val startedAt = System.nanoTime()
            var attachedCount = 0
            var staleCount = 0
            var stateChanged = false
            try {
                // Uses the VID-filtered enumeration, falling back to a full bus scan if it throws.
                val attached = garvimexAttachedDevices()
                attachedCount = attached.size
                val attachedPaths = attached.map { stablePath(it) }.toSet()
                val openPaths = synchronized(usbLock) { openHidByPath.keys.toSet() }
                // Stale paths are open slots that no longer appear among the attached devices.
                val stalePaths = openPaths.filter { it !in attachedPaths }
                staleCount = stalePaths.size
                val needsOpen = attached.any { stablePath(it) !in openPaths }
                // Exits early only when there is nothing to close or open and the attached set
                // equals the snapshot; a device whose open keeps failing makes needsOpen true on
                // every pass.
                if (stalePaths.isEmpty() && !needsOpen && attachedPaths == lastAttachedPathsSnapshot) {
                    AppLogger.trace("HID") { "checkDevices: unchanged (${attached.size} garvimex)" }
                    return
                }
                // Past the early exit at least one of these conditions holds, so stateChanged is
                // always true here; it only picks the info log level.
                stateChanged = attachedPaths != lastAttachedPathsSnapshot || stalePaths.isNotEmpty() || needsOpen
                // The snapshot is updated before opening, but a failed open is still retried
                // because needsOpen does not depend on the snapshot.
                lastAttachedPathsSnapshot = attachedPaths
                // Stale slots close first; when a device is swapped for another, closing A fires
                // didDisconnectDevice, and opening B then fires didConnectDevice.
                stalePaths.forEach { closeHidSlot(it) }
                var anyFirstInSession = false
                for (hid in attached) {
                    val path = stablePath(hid)
                    // Re-checked under the lock against the current map rather than the earlier
                    // openPaths copy.
                    val isNew = synchronized(usbLock) { path !in openHidByPath }
                    if (isNew) {
                        val first = tryOpenAndRegister(hid)
                        anyFirstInSession = anyFirstInSession || first
                        // Sent after every open attempt, including failed ones.
                        notifyPathsChanged()
                    }
                }
                // Fires at most once per pass, and only when the map went from empty to non-empty.
                if (anyFirstInSession) {
                    delegate?.didConnectDevice()
                    // The delegate may ask to postpone getFullInfo while a legacy USB sequence runs.
                    if (delegate?.shouldDeferGetFullInfoAfterUsbAttach() == true) {
                        AppLogger.debug("HID", "defer getFullInfo (legacy sequence in progress)")
                    } else {
                        // Runs while checkDevicesLock is held, so another reconcile waits until
                        // this call returns.
                        manager.instrument.getFullInfo()
                    }
                }
            } finally {
                // Passes taking 500 ms or more log as warnings, passes that changed state log as
                // info, and the rest log as debug.
                val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000L
                val msg = "checkDevices: attached=$attachedCount stale=$staleCount elapsed=${elapsedMs}ms"
                when {
                    elapsedMs >= 500L -> AppLogger.warn("HID", msg)
                    stateChanged -> AppLogger.info("HID", msg)
                    else -> AppLogger.debug("HID", msg)
                }
            }
        }
    }

    override fun hidDeviceAttached(event: HidServicesEvent?) {
        // Attach events never open anything themselves; they only schedule a debounced reconcile.
        val hid = event?.hidDevice ?: return
        if (!isGarvimexInstrument(hid)) {
            AppLogger.trace("HID") { "hidDeviceAttached ignored: vid=0x${hid.vendorId.toString(16)} pid=0x${hid.productId.toString(16)}" }
            return
        }
        AppLogger.debug("HID", "hidDeviceAttached garvimex path=${stablePath(hid)}")
        scheduleCheckDevices()
    }

    override fun hidDeviceDetached(event: HidServicesEvent?) {
        val hid = event?.hidDevice
        val path = hid?.let { stablePath(it) }
        // A null event, a device without a path, or a non-matching device is ignored.
        if (hid == null || path == null || !isGarvimexInstrument(hid)) {
            if (path != null) AppLogger.trace("HID") { "hidDeviceDetached ignored (non-garvimex): $path" }
            return
        }
        AppLogger.debug("HID", "hidDeviceDetached garvimex path=$path")
        // On macOS this is queued on the native executor; elsewhere it runs on the event thread.
        // The membership check skips paths that a reconcile already closed.
        runOnMacHidNative {
            val shouldClose = synchronized(usbLock) { path in openHidByPath }
            if (shouldClose) closeHidSlot(path)
            scheduleCheckDevices()
        }
    }

    override fun hidFailure(event: HidServicesEvent?) {
        AppLogger.warn("HID", "hidFailure: $event")
    }

    override fun hidDataReceived(event: HidServicesEvent?) {
        // Reports are read synchronously in performReport; this callback only traces.
        AppLogger.trace("HID") { "hidDataReceived: $event" }
    }

    companion object {
        /** Garvimex HID vendor and product ids. */
        private const val VID = 0x04D8
        /**
         * A device counts as supported only when its vendor id equals VID and its product id is in
         * this set; both event filtering and enumeration use this rule.
         */
        private val SUPPORTED_PIDS = setOf(0x0204, 0x003F)

        /**
         * Each performReport makes up to this many write-then-read cycles.
         */
        private const val RETRIES = 3
        /**
         * 25 reads of 100 ms each allow up to about 2.5 s of waiting per attempt.
         */
        private const val READ_ATTEMPTS = 25
        private const val HID_READ_TIMEOUT_MS = 100
        private const val HID_REPORT_BUFFER_SIZE = 64
        /**
         * Used for RESET_DATA whatever the caller asked for: 300 × 100 ms gives up to about 30 s
         * per attempt.
         */
        private const val READ_ATTEMPTS_ERASE = 300
        private const val READ_ATTEMPTS_FAST = 12  // ~1.2s max at the read timeout
        /**
         * Window in which repeated check requests collapse into one.
         */
        private const val CHECK_DEBOUNCE_MS = 200L
        private const val GARVIMEX_POLL_INTERVAL_MS = 2_500L

        /**
         * Volatile for the double-checked lazy creation in services().
         */
        @Volatile
        private var hidServices: HidServices? = null

        /**
         * Allows only one report exchange at a time across all paths; it is always taken before
         * usbLock.
         */
        private val hidIoMonitor = Any()
        /**
         * macOS: HID calls run on this single thread.
         * Not used on other platforms.
         */
        private const val MAC_HID_NATIVE_THREAD = "EClerk-HID-Native"
        /**
         * Created on first use; the fixed thread name is what isMacHidNativeThread recognises.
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
         * Any thread that carries this name counts as the native thread.
         */
        private fun isMacHidNativeThread(): Boolean =
            Thread.currentThread().name == MAC_HID_NATIVE_THREAD

        /**
         * Runs the block inline when already on the executor thread, since waiting on a
         * single-thread executor from inside itself would deadlock. Otherwise it blocks for up to
         * 60 s, and Future.get rethrows timeouts, interrupts and block failures.
         */
        private fun <T> callOnMacHidNative(block: () -> T): T =
            if (currentPlatform == Platform.MACOS && !isMacHidNativeThread()) {
                macHidNativeExecutor.submit(Callable { block() }).get(60, TimeUnit.SECONDS)
            } else {
                block()
            }

        /**
         * Fire-and-forget form; an exception thrown by the block on the executor reaches the
         * thread's uncaught handler, which logs it.
         */
        private fun runOnMacHidNative(block: () -> Unit) {
            if (currentPlatform == Platform.MACOS && !isMacHidNativeThread()) {
                macHidNativeExecutor.execute(block)
            } else {
                block()
            }
        }

        /**
         * Double-checked lazy creation: the fast path reads the volatile field, and the slow path
         * creates the services under the class lock.
         */
        private fun services(): HidServices {
            hidServices?.let { return it }
            return synchronized(DeviceService::class.java) {
                hidServices ?: run {
                    if (currentPlatform == Platform.MACOS) {
                        HidApi.darwinOpenDevicesNonExclusive = true
                        HidApi.init()
                    }
                    // Auto-start is off so that start() controls when services run, and auto data
                    // read is off so reports are only read inside performReport.
                    val spec = HidServicesSpecification().apply {
                        // Devices are found by the VID-filtered poll, not by hid4java scanning.
                        scanMode = ScanMode.NO_SCAN
                        isAutoStart = false
                        isAutoDataRead = false
                    }
                    HidManager.getHidServices(spec).also {
                        hidServices = it
                        AppLogger.info(
                            "HID",
                            "HidServices ScanMode.NO_SCAN + garvimex VID-filtered poll every ${GARVIMEX_POLL_INTERVAL_MS}ms" +
                                if (currentPlatform == Platform.MACOS) " (macOS native thread)" else "",
                        )
                    }
                }
            }
        }

        private fun isGarvimexInstrument(dev: HidDevice): Boolean =
            dev.vendorId == VID && dev.productId in SUPPORTED_PIDS

        /**
         * Avoid [HidServices.getAttachedHidDevices] on full bus (freezes cheap mice).
         * Enumerates only the garvimex VID via [HidApi.enumerateDevices] and builds [HidDevice]
         * objects reflectively; falls back to the full bus scan on failure.
         */
        private fun garvimexAttachedDevices(): List<HidDevice> {
            return try {
                enumerateGarvimexHidDevices()
            } catch (e: Exception) {
                AppLogger.warn("HID", "VID-filtered HID enum failed, fallback to full bus scan (may freeze cheap mice)", e)
                // The fallback lists the whole bus, then keeps only supported devices.
                services().attachedHidDevices.filter { isGarvimexInstrument(it) }
            }
        }

        private fun enumerateGarvimexHidDevices(): List<HidDevice> {
            // On macOS, called off the native thread, it re-enters itself on that thread and waits
            // for the result.
            if (currentPlatform == Platform.MACOS && !isMacHidNativeThread()) {
                return callOnMacHidNative { enumerateGarvimexHidDevices() }
            }
            val svc = services()
            // Reflection reaches hid4java's private manager and specification fields to call
            // HidDevice's constructor; a missing field or class throws, which
            // garvimexAttachedDevices catches before falling back.
            val hidDeviceManagerField = HidServices::class.java.getDeclaredField("hidDeviceManager")
                .apply { isAccessible = true }
            val hidDeviceManager = hidDeviceManagerField.get(svc) ?: throw IllegalStateException("HidServices.hidDeviceManager is null")
            val managerClass = Class.forName("org.hid4java.HidDeviceManager")
            val specField = managerClass
                .getDeclaredField("hidServicesSpecification")
                .apply { isAccessible = true }
            val spec = specField.get(hidDeviceManager) as HidServicesSpecification
            val hidDeviceCtor = HidDevice::class.java.getConstructor(
                HidDeviceInfoStructure::class.java,
                managerClass,
                HidServicesSpecification::class.java,
            )
            val found = mutableMapOf<String, HidDevice>()
            // A product id of 0 asks hidapi for every product of this vendor; the product filter
            // below then applies.
            val root = HidApi.enumerateDevices(VID, 0)
            try {
                var info = root
                while (info != null) {
                    // The ids are masked to 0..65535 because the native fields are signed shorts;
                    // a raw short of -1 becomes 65535.
                    val vid = info.vendor_id.toInt() and 0xFFFF
                    val pid = info.product_id.toInt() and 0xFFFF
                    if (vid == VID && pid in SUPPORTED_PIDS) {
                        val hid = hidDeviceCtor.newInstance(info, hidDeviceManager, spec) as HidDevice
                        // The first entry for each path wins, so duplicate interfaces reported
                        // under the same path yield one device.
                        found.putIfAbsent(hid.path, hid)
                    }
                    info = if (info.hasNext()) info.next() else null
                }
            } finally {
                // The native list is freed even if building a device throws.
                if (root != null) HidApi.freeEnumeration(root)
            }
            return found.values.toList()
        }

        // Singleton listener holding the open HID slots
        private val instance: DeviceService = DeviceService()

        // DeviceService started flag
        private val started: AtomicBoolean = AtomicBoolean(false)
        /**
         * Stops a second background start thread from launching while one is still pending.
         */
        private val startLaunching: AtomicBoolean = AtomicBoolean(false)

        /**
         * Serves as the delegate for every slot callback.
         */
        val manager: DeviceManager = DeviceManager()

        /**
         * Starts HID on a background daemon thread (directly on Android).
         */
        fun ensureStartedAsync() {
            // On Android start() only sets the delegate, so it runs inline.
            if (currentPlatform == Platform.ANDROID) {
                start()
                return
            }
            if (started.get()) return
            if (!startLaunching.compareAndSet(false, true)) return
            Thread {
                try {
                    runCatching { start() }.onFailure { e ->
                        AppLogger.warn("HID", "DeviceService background start failed: ${e.message}", e)
                    }
                } finally {
                    // Cleared even after a failure, so a later call can try again; start itself
                    // resets started when it throws.
                    startLaunching.set(false)
                }
            }.apply { isDaemon = true; name = "EClerk-HID-Start" }.start()
        }

        fun getOpenHidPaths(): List<String> =
            synchronized(instance.usbLock) { instance.openHidByPath.keys.toList() }

        fun getActiveHidPath(): String? =
            synchronized(instance.usbLock) { instance.activeHidPath }

        fun setActiveHidPath(path: String): Boolean {
            if (currentPlatform == Platform.ANDROID) {
                // No HID slots to switch on Android.
                if (path != "android-usb://eclerk") return false
                return false
            }
            // Returns true only when the path is open and differs from the current active path;
            // the switch callback fires after usbLock is released.
            val changed = synchronized(instance.usbLock) {
                if (path !in instance.openHidByPath) return false
                if (instance.activeHidPath == path) return false
                instance.activeHidPath = path
                true
            }
            if (changed) instance.delegate?.activeHidSwitched()
            return changed
        }

        /**
         * Attach listener and scan garvimex slots. Call once per launch.
         */
        fun start() {
            if (currentPlatform == Platform.ANDROID) {
                // hid4java is not used on Android.
                AppLogger.info("HID", "DeviceService.start: hid4java disabled on Android")
                // Android still gets the delegate so that manager callbacks work without hid4java.
                instance.delegate = manager
                return
            }
            // Only the first successful call proceeds; if that call throws, started is reset
            // below.
            if (!started.compareAndSet(false, true)) {
                AppLogger.debug("HID", "DeviceService.start ignored: already started")
                return
            }
            val startedAt = System.nanoTime()
            AppLogger.info("HID", "DeviceService.start")
            try {
                if (currentPlatform == Platform.MACOS) {
                    // On macOS the listener, services start and first reconcile all run
                    // synchronously on the native thread; elsewhere the first reconcile is
                    // debounced.
                    callOnMacHidNative {
                        instance.delegate = manager
                        services().addHidServicesListener(instance)
                        services().start()
                        instance.checkDevices()
                    }
                    instance.startGarvimexPollLoop()
                } else {
                    instance.delegate = manager
                    services().addHidServicesListener(instance)
                    services().start()
                    instance.scheduleCheckDevices()
                    instance.startGarvimexPollLoop()
                }
                val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000L
                val msg = "DeviceService.start completed in ${elapsedMs}ms"
                if (elapsedMs >= 1_000L) AppLogger.warn("HID", msg) else AppLogger.info("HID", msg)
            } catch (e: Exception) {
                // Clearing the flag lets a later start retry.
                started.set(false)
                throw e
            }
        }

        fun stop() {
            if (currentPlatform == Platform.ANDROID) {
                AppLogger.info("HID", "DeviceService.stop: hid4java disabled on Android")
                return
            }
            // Only a running service is stopped; a second stop is logged and ignored.
            if (!started.compareAndSet(true, false)) {
                AppLogger.debug("HID", "DeviceService.stop ignored: not started")
                return
            }
            AppLogger.info("HID", "DeviceService.stop")
            // The poll loop is stopped first; closeAllHidSlotsQuiet then fires didDisconnectDevice
            // before the services stop.
            instance.stopGarvimexPollLoop()
            callOnMacHidNative {
                instance.closeAllHidSlotsQuiet()
                // Shutdown errors are ignored.
                runCatching { services().stop() }
            }
        }

        /**
         * Full HID/enumeration reset. Closes all slots and requests a scan.
         */
        fun reset() {
            if (currentPlatform == Platform.ANDROID) {
                AppLogger.info("HID", "DeviceService.reset: hid4java disabled on Android")
                // Android has no slots, so reset only reports a disconnect.
                manager.didDisconnectDevice()
                return
            }
            AppLogger.info("HID", "DeviceService.reset")
            callOnMacHidNative {
                instance.closeAllHidSlotsQuiet()
                // Clearing the snapshot forces the next reconcile through a full pass, so every
                // attached device is reopened.
                instance.lastAttachedPathsSnapshot = null
            }
            // No check is scheduled when the service is not started, so a reset after stop only
            // closes the slots.
            instance.scheduleCheckDevices()
        }

        /**
         * The default exchange: traced, header-validated, with up to 25 reads per attempt.
         */
        fun performReport(bytes: List<Byte>): ByteArray = performReport(
            message = bytes.toByteArray(),
            traceIo = true,
            validateHeader = true,
            readAttempts = READ_ATTEMPTS,
            pathOverride = null,
        )

        /**
         * No tracing and no header check, with up to 12 reads per attempt.
         */
        fun performReportFast(message: ByteArray): ByteArray = performReport(
            message = message,
            traceIo = false,
            validateHeader = false,
            readAttempts = READ_ATTEMPTS_FAST,
            pathOverride = null,
        )

        /** Query one explicit open HID slot without changing [getActiveHidPath]. */
        fun performReportOnPath(path: String, bytes: List<Byte>): ByteArray = performReport(
            message = bytes.toByteArray(),
            traceIo = false,
            validateHeader = true,
            readAttempts = READ_ATTEMPTS_FAST,
            pathOverride = path,
        )

        private fun performReport(
            message: ByteArray,
            traceIo: Boolean,
            validateHeader: Boolean,
            readAttempts: Int,
            pathOverride: String?,
        ): ByteArray {
            if (currentPlatform == Platform.ANDROID) {
                // This code path is hid4java-backed and not available on Android.
                throw UnsupportedOperationException("HID via DeviceService is disabled on Android; use DeviceManager transport")
            }
            // The empty check fails before the timing block, so no elapsed log is written for it.
            require(message.isNotEmpty()) { "Empty report" }
            // The first byte is the command code; a reply must echo it.
            val command = message[0]
            val commandName = UsbCommands.fromByte(command)
            val startedAt = System.nanoTime()
            var queueWaitMs = 0L
            var attemptsUsed = 0
            var readPolls = 0
            var matched = false
            try {
                val queueStartedAt = System.nanoTime()
                // queueWaitMs counts only the time spent waiting for other exchanges to release
                // hidIoMonitor.
                synchronized(hidIoMonitor) {
                    queueWaitMs = (System.nanoTime() - queueStartedAt) / 1_000_000L
                    synchronized(instance.usbLock) {
                        // An explicit path wins; with no override and no active slot the call
                        // fails with "Device is null".
                        val p = pathOverride ?: instance.activeHidPath ?: throw IllegalStateException("Device is null")
                        val device = instance.openHidByPath[p] ?: throw IllegalStateException("HID not open: $p")

                        // Each attempt rewrites the request and then polls; an exception on
                        // attempt 1 or 2 is swallowed and retried, and on attempt 3 it is rethrown
                        // wrapped. With 25 reads the worst case is 3 × 25 × 100 ms, about 7.5 s.
                        repeat(RETRIES) { attempt ->
                            attemptsUsed = attempt + 1
                            try {
                                if (traceIo) AppLogger.trace("HID-IO") { ">> $commandName ${message.take(10).map { it.toLong() }}" }
                                // The first message byte is also passed to write as the report id.
                                device.write(message, message.size, message[0])

                                val attemptsForCommand = if (commandName == UsbCommands.RESET_DATA) READ_ATTEMPTS_ERASE else readAttempts
                                repeat(attemptsForCommand) {
                                    readPolls++
                                    val buffer = ByteArray(HID_REPORT_BUFFER_SIZE)
                                    val read = device.read(buffer, HID_READ_TIMEOUT_MS)
                                    if (read < 0) throw IllegalStateException("hid_read failed: ${device.lastErrorMessage}")
                                    // A zero-byte read is a timeout; return@repeat moves on to the
                                    // next poll, not the next attempt.
                                    if (read == 0) return@repeat

                                    val response = buffer.copyOf(read)
                                    // A report matches when byte 0 or byte 1 equals the command;
                                    // for example, [0x00, cmd, …] matches. Reports for other
                                    // commands are discarded.
                                    if (response[0] == command || (response.size > 1 && response[1] == command)) {
                                        // A header failure throws inside the try, so it counts as
                                        // a failed attempt and triggers a rewrite.
                                        if (validateHeader) ProtocolContract.requireReportHeader(response, command)
                                        if (traceIo) AppLogger.trace("HID-IO") { "<< $commandName ${response.take(10).map { it.toLong() }}" }
                                        matched = true
                                        // Returns from performReport itself, leaving both
                                        // synchronized blocks and releasing both locks.
                                        return response
                                    }
                                }
                            } catch (e: Exception) {
                                if (attempt == RETRIES - 1) {
                                    AppLogger.warn("HID-IO", "performReport failed (attempt ${attempt + 1}/$RETRIES)", e)
                                    throw IllegalStateException("performReport failed for $commandName", e)
                                }
                            }
                        }
                        // Reached when every attempt polled out without a match and none of them
                        // threw on the last attempt.
                        throw IllegalStateException("No response for command $commandName")
                    }
                }
            } finally {
                // 500 ms or more logs a warning; under 100 ms logs as debug unless
                // shouldLogHidInfo lists the command; everything else logs as info.
                val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000L
                val msg = "performReport $commandName elapsed=${elapsedMs}ms queue=${queueWaitMs}ms attempts=$attemptsUsed reads=$readPolls matched=$matched"
                when {
                    elapsedMs >= 500L -> AppLogger.warn("HID-IO", msg)
                    elapsedMs < 100L && !shouldLogHidInfo(commandName) -> AppLogger.debug("HID-IO", msg)
                    else -> AppLogger.info("HID-IO", msg)
                }
            }
        }

        /**
         * The commands listed here log at info level even when they finish quickly.
         */
        private fun shouldLogHidInfo(cmd: UsbCommands): Boolean = when (cmd) {
            UsbCommands.TIME_GET,
            UsbCommands.GET_MEASURE_LAST,
            UsbCommands.GET_STATUS,
            UsbCommands.GET_DEVICE_TYPE,
            UsbCommands.GET_SERIAL_NUMBER,
            UsbCommands.GET_FIRMWARE_VERSION,
            UsbCommands.GET_CONFIG,
            UsbCommands.GET_ADJUST -> true
            else -> false
        }

        /**
         * Checks the Windows task list for a running legacy eclerkmreset / eclerk-mix process. Always false on Android.
         */
        fun hasLegacyProcessConflict(): Boolean {
            // Every platform except Android goes on to run the task-list check.
            if (currentPlatform == Platform.ANDROID) return false
            return isLegacyAppRunning()
        }

        private fun isLegacyAppRunning(): Boolean = try {
            // Runs the Windows task list as CSV without headers; any exception, such as a missing
            // cmd, makes the result false.
            val proc = ProcessBuilder("cmd", "/c", "tasklist /fo csv /nh").start()
            // The output is lowercased so that the lowercase hints match regardless of case.
            val csv = proc.inputStream.bufferedReader().use { it.readText() }.lowercase()
            // All output is read before waiting, so the child cannot block on a full pipe.
            proc.waitFor()
            LEGACY_PROCESS_HINTS.any { csv.contains(it) }
        } catch (e: Exception) {
            false
        }

        /**
         * Each hint is a plain substring matched anywhere in the task list output.
         */
        private val LEGACY_PROCESS_HINTS = listOf(
            "eclerkm_reset.exe",
            "eclerk-mix.exe",
            "eclerk_mix.exe",
            "\\eclerkmreset\\eclerkm_reset.exe",
        )
    }
}
