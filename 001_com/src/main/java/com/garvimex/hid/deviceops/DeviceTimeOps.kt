package com.garvimex.hid.deviceops

import com.garvimex.common.deviceEpochSecondsToInstant
import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.hid.ProtocolContract
import com.garvimex.hid.UsbCommands
import com.garvimex.logging.AppLogger
import java.time.Instant

/**
 * Часы прибора: запрос установки времени и разбор ответа TIME_GET.
 *
 * Время на проводе — uint32 LE, секунды эпохи прибора (см. `com.garvimex.common.DeviceEpoch`).
 * - TIME_GET: запрос `[TIME_GET]`, ответ `[TIME_GET, 0x00, t u32 LE]`.
 * - TIME_SET: запрос `[TIME_SET, (0x00 на Windows), offset=0, count=4, t u32 LE]` (как запись
 *   блока из 4 байт), ответ — только заголовок.
 */
object DeviceTimeOps {

    /** Запрос установки часов прибора на текущее время ПК. */
    fun buildTimeSetReport(isWindows: Boolean): List<Byte> {
        val seconds = instantToDeviceEpochSeconds(Instant.now())
        val out = ArrayList<Byte>(9)
        out += UsbCommands.TIME_SET.value
        if (isWindows) out += 0x00
        out += 0x00 // offset
        out += 0x04 // count
        for (i in 0 until 4) {
            out += ((seconds ushr (8 * i)) and 0xFF).toByte()
        }
        return out
    }

    /**
     * Время из ответа TIME_GET или null, если ответ пустой (учебный режим), короче 6 байт
     * или не от TIME_GET.
     */
    fun parseTimeGetInstantOrNull(bytes: ByteArray): Instant? {
        val p = ProtocolContract.RESPONSE_HEADER_SIZE
        if (bytes.size < p + 4) return null
        if (bytes[0] != UsbCommands.TIME_GET.value) return null
        var seconds = 0L
        for (i in 0 until 4) {
            seconds = seconds or ((bytes[p + i].toLong() and 0xFF) shl (8 * i))
        }
        return deviceEpochSecondsToInstant(seconds)
    }

    /**
     * TIME_GET с обновлением состояния. Пока идёт legacy-нормализация или тихое окно HID, запрос
     * не отправляется. Удачный обмен сбрасывает серию ошибок; после повторных ошибок обмена (или
     * сразу при [force]) HID перезапускается, не чаще раза в 8 с.
     */
    fun readAndUpdate(env: DeviceTimeReadEnvironment, force: Boolean) {
        if (env.normalizeInProgress()) return
        val time = try {
            parseTimeGetInstantOrNull(env.perform())
        } catch (e: Exception) {
            AppLogger.debug("DeviceTime", "TIME_GET failed: ${e.message}")
            if (env.markTimeGetFailureAndNeedSelfHeal(force)) {
                AppLogger.warn("DeviceTime", "TIME_GET failing, self-heal: DeviceService.reset (force=$force)")
                env.resetDeviceService()
            }
            return
        }
        env.resetTimeGetFailureStreak()
        // An empty reply (training demo) leaves the shown time as it is.
        time?.let(env.setDeviceTime)
    }
}
