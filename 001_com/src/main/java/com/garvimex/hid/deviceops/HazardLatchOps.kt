package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.data.DeviceData
import com.garvimex.logging.AppLogger
import com.garvimex.reports.HazardLatchAnalysis
import com.garvimex.reports.violatesHazard

/**
 * Violation latch on the device: Lo/Hi flags in the config, check against the archive, flag reset.
 */
object HazardLatchOps {

    /** Latch alert; [summaryText] is the dialog text in the chosen language. */
    data class Alert(
        val deviceSerial: Int,
        val latchLo: Boolean,
        val latchHi: Boolean,
        val summaryText: String?,
    )

    /** Bits 2 and 3 of the hazard flags byte hold the lower and upper latch. */
    private const val LATCH_BITS = 0x04 or 0x08

    /**
     * Returns null when there is no device or neither latch is set.
     */
    fun alertFor(device: Device?, data: DeviceData?, lang: AppLanguage): Alert? {
        if (device == null) return null
        val cfg = device.config
        if (!cfg.hazardTriggeredLo && !cfg.hazardTriggeredHi) return null
        val analysis = analyze(device, data)
        val lines = buildList {
            add(I18n.string(lang, TrKey.HAZARD_LATCH_TITLE))
            if (analysis.latchLo) add(I18n.string(lang, TrKey.HAZARD_LOWER_VIOLATION))
            if (analysis.latchHi) add(I18n.string(lang, TrKey.HAZARD_UPPER_VIOLATION))
            if (analysis.archiveShowsViolations) {
                add(I18n.string(lang, TrKey.REPORT_VIOLATION_COUNT_FMT, analysis.totalViolationPoints))
            }
        }
        return Alert(
            deviceSerial = device.serialNumber,
            latchLo = analysis.latchLo,
            latchHi = analysis.latchHi,
            summaryText = lines.joinToString("\n"),
        )
    }

    /**
     * Checks the last loaded session against the thresholds in the device config. A point counts
     * once even when several channels are out of range at it.
     */
    internal fun analyze(device: Device, data: DeviceData?): HazardLatchAnalysis {
        val cfg = device.config
        val sessions = data?.sessions.orEmpty()
        val last = sessions.lastOrNull()
        val channels = last?.let { data?.data?.get(it) }.orEmpty()
        val thresholds = device.type.uiChannelEntries().map { it.first }
            .zip(DeviceHazardCodec.toUiHazardThresholds(cfg, device.type))
        val pointCount = channels.minOfOrNull { it.size } ?: 0
        val violationPoints = (0 until pointCount).count { i ->
            thresholds.any { (rawIdx, thr) ->
                channels.getOrNull(rawIdx)?.let { violatesHazard(thr, it[i]) } == true
            }
        }
        val latched = cfg.hazardTriggeredLo || cfg.hazardTriggeredHi
        return HazardLatchAnalysis(
            latchLo = cfg.hazardTriggeredLo,
            latchHi = cfg.hazardTriggeredHi,
            lastSessionIndex = sessions.lastIndex,
            lastSessionCatalogNumber = last?.let { data?.catalogSessionNumber(it) } ?: 0,
            totalViolationPoints = violationPoints,
            totalViolationSec = violationPoints.toLong() * (last?.period ?: 0),
            archiveShowsViolations = violationPoints > 0,
            latchWithoutArchiveViolations = latched && violationPoints == 0,
        )
    }

    /**
     * Clears both latch bits in the config and writes it to the device. On a failed write the
     * flags are put back, so the config still matches the device.
     */
    fun clearOnDevice(env: HazardLatchClearEnvironment): Boolean {
        val device = env.getDevice() ?: return false
        val cfg = device.config
        val before = cfg.hazardFlags
        cfg.hazardFlags = before and LATCH_BITS.inv()
        val ok = try {
            env.writeConfig()
        } catch (e: Exception) {
            AppLogger.warn("Hazard", "clearHazardLatchOnDevice error", e)
            false
        }
        if (!ok) cfg.hazardFlags = before
        env.refreshHazardLatchAlert()
        return ok
    }
}
