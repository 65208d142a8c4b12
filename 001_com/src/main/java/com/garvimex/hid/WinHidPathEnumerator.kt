/*
 * Lists the device paths of present HID interfaces on Windows and pulls the vendor and product IDs
 * out of each path. The Configuration Manager API is tried first, and the SetupAPI enumeration
 * runs only when that returns nothing or throws. Both paths end in the same Found records, which
 * callers can filter by ID. Progress and failures go to stdout and to several log files. On any
 * other OS the native libraries are never loaded and the result is empty.
 */
package com.garvimex.hid

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import java.io.File
import java.util.Date

/**
 * Enumerates HID device interface paths on Windows.
 */
object WinHidPathEnumerator {
    /**
     * One interface. Here instanceId always holds the same string as path. vendorId and productId
     * are -1 when the path has no readable VID/PID pair.
     */
    data class Found(
        val path: String,
        val instanceId: String,
        val vendorId: Int,
        val productId: Int,
    )

    /**
     * The lazy .*? takes the first PID after the VID. For example, "...hid#vid_046d&pid_c52b..."
     * gives vendorId 0x046D = 1133 and productId 0xC52B = 50475.
     */
    private val VID_PID =
        Regex("""VID[_-]?([0-9A-Fa-f]{4}).*?PID[_-]?([0-9A-Fa-f]{4})""", RegexOption.IGNORE_CASE)

    private const val DIGCF_PRESENT = 0x00000002
    private const val DIGCF_DEVICEINTERFACE = 0x00000010
    private const val INVALID_HANDLE = -1L

    /**
     * A null os.name property counts as not Windows.
     */
    fun isWindows(): Boolean =
        System.getProperty("os.name")?.lowercase()?.contains("windows") == true

    /**
     * Entries whose IDs could not be parsed carry -1, so they only match if -1 is passed in.
     */
    fun findGarvimexHid(vendorId: Int, productIds: Set<Int>): List<Found> {
        return listHidInterfaces().filter { found ->
            found.vendorId == vendorId && found.productId in productIds
        }
    }

    fun listHidInterfaces(): List<Found> {
        if (!isWindows()) return emptyList()
        // runCatching catches Throwable, so a library that fails to load falls through to the next
        // strategy instead of escaping.
        val cfgmgr = runCatching { listViaCfgMgr() }.getOrElse { e ->
            debug("cfgmgr failed: ${e.message}")
            emptyList()
        }
        if (cfgmgr.isNotEmpty()) return cfgmgr
        return runCatching { listViaSetupApi() }.getOrElse { e ->
            debug("setupapi failed: ${e.message}")
            emptyList()
        }
    }

    fun writeDebug(message: String) = debug(message)

    /**
     * The size call reports a count of UTF-16 characters, not bytes. A count of 1 or less is only
     * the terminator of an empty list.
     */
    private fun listViaCfgMgr(): List<Found> {
        val guid = hidInterfaceGuid()
        val sizeRef = IntByReference()
        val rcSize = CfgMgr.INSTANCE.CM_Get_Device_Interface_List_SizeW(
            sizeRef, guid, Pointer.NULL, CM_GET_DEVICE_INTERFACE_LIST_PRESENT,
        )
        if (rcSize != CR_SUCCESS || sizeRef.value <= 1) {
            debug("cfgmgr size rc=$rcSize len=${sizeRef.value}")
            return emptyList()
        }

        val chars = sizeRef.value
        // Each WCHAR takes two bytes, so the buffer is chars × 2.
        val mem = Memory(chars.toLong() * 2L)
        val rcList = CfgMgr.INSTANCE.CM_Get_Device_Interface_ListW(
            guid, Pointer.NULL, mem, chars, CM_GET_DEVICE_INTERFACE_LIST_PRESENT,
        )
        if (rcList != CR_SUCCESS) {
            debug("cfgmgr list rc=$rcList")
            return emptyList()
        }

        val bytes = mem.getByteArray(0, chars * 2)
        val blob = String(bytes, Charsets.UTF_16LE)
        // The result is a multi-string: entries separated by NULs and ended by a double NUL. For
        // example, "a\0b\0\0" splits into a, b and empty pieces, and the filter drops the empty
        // ones.
        val paths = blob.split('\u0000').map { it.trim() }.filter { it.isNotEmpty() }
        debug("cfgmgr paths=${paths.size}")
        return paths.map { path ->
            val m = VID_PID.find(path)
            val vid = m?.groupValues?.get(1)?.toIntOrNull(16) ?: -1
            val pid = m?.groupValues?.get(2)?.toIntOrNull(16) ?: -1
            Found(path, path, vid, pid)
        }
    }

    private fun listViaSetupApi(): List<Found> {
        val guid = hidInterfaceGuid()
        val devs = SetupApi.INSTANCE.SetupDiGetClassDevsW(
            guid, Pointer.NULL, Pointer.NULL,
            DIGCF_PRESENT or DIGCF_DEVICEINTERFACE,
        )
        // A null result or a value of -1 both mean the handle could not be created.
        if (devs == null || Pointer.nativeValue(devs) == INVALID_HANDLE) {
            debug("setupapi GetClassDevs failed")
            return emptyList()
        }

        val out = ArrayList<Found>()
        try {
            var index = 0
            while (true) {
                // A new structure is used on each pass, with cbSize set from its own JNA size,
                // because the API checks that field before it fills in the rest.
                val iface = SP_DEVICE_INTERFACE_DATA()
                iface.cbSize = iface.size()
                // A false return ends the loop once the index passes the last interface.
                if (!SetupApi.INSTANCE.SetupDiEnumDeviceInterfaces(
                        devs, Pointer.NULL, guid, index, iface,
                    )
                ) break
                // The index goes up before the path is read, so an interface whose path cannot be
                // read is skipped and does not loop forever.
                index++

                val path = readInterfacePath(devs, iface) ?: continue
                val m = VID_PID.find(path)
                val vid = m?.groupValues?.get(1)?.toIntOrNull(16) ?: -1
                val pid = m?.groupValues?.get(2)?.toIntOrNull(16) ?: -1
                out.add(Found(path, path, vid, pid))
            }
        } finally {
            // The info list is released on every exit, including when a native call throws.
            SetupApi.INSTANCE.SetupDiDestroyDeviceInfoList(devs)
        }
        debug("setupapi paths=${out.size}")
        return out
    }

    private fun readInterfacePath(
        devs: Pointer,
        iface: SP_DEVICE_INTERFACE_DATA,
    ): String? {
        val required = IntByReference()
        // This first call passes no buffer, only to learn the required size. Its false return is
        // expected and ignored.
        SetupApi.INSTANCE.SetupDiGetDeviceInterfaceDetailW(
            devs, iface, Pointer.NULL, 0, required, Pointer.NULL,
        )
        val len = required.value
        if (len <= 0) return null

        val buf = Memory(len.toLong())
        // cbSize of SP_DEVICE_INTERFACE_DETAIL_DATA_W differs between 64-bit and 32-bit
        buf.setInt(0, if (Native.POINTER_SIZE == 8) 8 else 6)

        if (!SetupApi.INSTANCE.SetupDiGetDeviceInterfaceDetailW(
                devs, iface, buf, len, required, Pointer.NULL,
            )
        ) return null

        // The path starts after the cbSize field, at an offset chosen by pointer size, matching
        // the cbSize choice above.
        val pathOffset = if (Native.POINTER_SIZE == 8) 8L else 4L
        return buf.getWideString(pathOffset)?.trim()?.takeIf { it.isNotEmpty() }
    }

    // HID device interface class GUID {4D1E55B2-F16F-11CF-88CB-001111000030}
    private fun hidInterfaceGuid(): GUID =
        GUID().apply {
            Data1 = 0x4D1E55B2
            Data2 = 0xF16F.toShort()
            Data3 = 0x11CF
            Data4 = byteArrayOf(
                0x88.toByte(), 0xCB.toByte(), 0x00, 0x11,
                0x11, 0x00, 0x00, 0x30,
            )
            // write() copies the Kotlin fields into native memory before the structure goes to a
            // native call.
            write()
        }

    /**
     * Each log file is written separately, so a missing share or a denied folder drops only that
     * file's line. The console line has no timestamp.
     */
    private fun debug(message: String) {
        val line = "${Date()} $message"
        println("HID $message")
        debugFiles().forEach { path ->
            runCatching {
                val f = File(path)
                f.parentFile?.mkdirs()
                f.appendText(line + System.lineSeparator())
            }
        }
    }

    private fun debugFiles(): List<String> = listOf(
        "\\\\VBOXSVR\\EClerk-releases\\Windows-7-8\\hid-debug.log",
        "C:\\Users\\Public\\hid-debug.log",
        File(System.getProperty("user.dir", "."), "hid-debug.log").absolutePath,
    )

    @Structure.FieldOrder("Data1", "Data2", "Data3", "Data4")
    class GUID : Structure(), Structure.ByReference {
        @JvmField var Data1: Int = 0
        @JvmField var Data2: Short = 0
        @JvmField var Data3: Short = 0
        @JvmField var Data4: ByteArray = ByteArray(8)
    }

    /**
     * FieldOrder must match the native layout, or JNA computes a cbSize and offsets the API
     * rejects.
     */
    @Structure.FieldOrder("cbSize", "InterfaceClassGuid", "Flags", "Reserved")
    class SP_DEVICE_INTERFACE_DATA : Structure() {
        @JvmField var cbSize: Int = 0
        @JvmField var InterfaceClassGuid: GUID = GUID()
        @JvmField var Flags: Int = 0
        @JvmField var Reserved: Pointer? = Pointer.NULL
    }

    private interface SetupApi : StdCallLibrary {
        fun SetupDiGetClassDevsW(
            classGuid: GUID,
            enumerator: Pointer?,
            hwnd: Pointer?,
            flags: Int,
        ): Pointer?

        fun SetupDiEnumDeviceInterfaces(
            devs: Pointer,
            devInfo: Pointer?,
            interfaceClassGuid: GUID,
            memberIndex: Int,
            deviceInterfaceData: SP_DEVICE_INTERFACE_DATA,
        ): Boolean

        fun SetupDiGetDeviceInterfaceDetailW(
            devs: Pointer,
            deviceInterfaceData: SP_DEVICE_INTERFACE_DATA,
            detail: Pointer?,
            detailSize: Int,
            requiredSize: IntByReference?,
            deviceInfoData: Pointer?,
        ): Boolean

        fun SetupDiDestroyDeviceInfoList(devs: Pointer): Boolean

        companion object {
            /**
             * The library loads when INSTANCE is first touched, and that happens only after the
             * Windows check.
             */
            val INSTANCE: SetupApi = Native.load("setupapi", SetupApi::class.java)
        }
    }

    private interface CfgMgr : StdCallLibrary {
        fun CM_Get_Device_Interface_List_SizeW(
            size: IntByReference,
            interfaceClassGuid: GUID,
            enumerator: Pointer?,
            flags: Int,
        ): Int

        fun CM_Get_Device_Interface_ListW(
            interfaceClassGuid: GUID,
            enumerator: Pointer?,
            buffer: Pointer,
            bufferLen: Int,
            flags: Int,
        ): Int

        companion object {
            val INSTANCE: CfgMgr = Native.load("cfgmgr32", CfgMgr::class.java)
        }
    }

    private const val CR_SUCCESS = 0
    private const val CM_GET_DEVICE_INTERFACE_LIST_PRESENT = 0
}
