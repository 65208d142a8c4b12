package com.garvimex.device.masswrite

import com.garvimex.device.DeviceConfig

/**
 * Умный подбор имени для очередного устройства в серии:
 * base + "-N" не превышает лимит из [DeviceConfig], при необходимости урезается базовое имя.
 */
object MassConfigDeviceNaming {

    /**
     * Имя для [index]-го устройства в серии (0-based).
     * Суффикс всегда вида "-<index>". Если [baseName] слишком длинное, отрезаются символы с конца.
     */
    fun buildName(baseName: String, index: Int): String {
        // Indices are never negative, so the suffix is always "-" followed by digits.
        require(index >= 0) { "index must be >= 0" }
        val suffix = "-$index"
        // The limit counts encoded bytes, not characters.
        val max = DeviceConfig.DEVICE_NAME_MAX_ENCODED_BYTES
        val suffixBytes = DeviceConfig.deviceNameEncodedByteLength(suffix)
        // When the suffix alone is over the limit, the base name is dropped entirely and the
        // suffix itself is clamped.
        if (suffixBytes > max) {
            return DeviceConfig.clampToDeviceNameLimit(suffix)
        }
        var base = baseName.trim()
        // Characters are cut from the end one at a time. For example, with one byte per character,
        // a 20-character base and index 7 ("-7") keeps 17 characters, for 19 bytes in total.
        while (base.isNotEmpty() &&
            DeviceConfig.deviceNameEncodedByteLength(base + suffix) > max
        ) {
            base = base.dropLast(1)
        }
        val result = base + suffix
        // The buffer check still applies, because the base may already be empty.
        return if (DeviceConfig.deviceNameFitsInDeviceBuffer(result)) result
        else DeviceConfig.clampToDeviceNameLimit(result)
    }

    /** Превью диапазона: первое и последнее имя серии. */
    fun previewRange(baseName: String, startIndex: Int, count: Int): Pair<String, String> {
        require(count >= 1)
        require(startIndex >= 0)
        val first = buildName(baseName, startIndex)
        val last = buildName(baseName, startIndex + count - 1)
        return first to last
    }

    /**
     * true — если хотя бы для одного устройства «полное» имя [baseName]+суффикс
     * не помещается в лимит и на устройство уйдёт урезанная версия.
     */
    fun willTruncateBase(baseName: String, startIndex: Int, count: Int): Boolean {
        // Unlike previewRange, an empty series is not an error here; it simply reports no
        // truncation.
        if (count < 1) return false
        val base = baseName.trim()
        for (i in 0 until count) {
            val idx = startIndex + i
            val suffix = "-$idx"
            val full = base + suffix
            // Truncation is reported when the full name overflows the device buffer or the 19-byte
            // limit. Trimming spaces does not count, since the base is trimmed first.
            if (!DeviceConfig.deviceNameFitsInDeviceBuffer(full)) return true
            if (buildName(base, idx) != full) return true
        }
        return false
    }
}
