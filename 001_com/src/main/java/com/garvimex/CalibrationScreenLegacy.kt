package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.device.Device
import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.device.adjust.DeviceAdjustK
import com.garvimex.device.adjust.DeviceAdjustPT
import com.garvimex.hid.Checksum
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.LocalThemeIsDark
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adjustment fields of the device type: labels and input errors in `udata` coefficient order
 * (offset, slope per channel), text on a successful write; null if the type has no adjustment block.
 */
private class AdjustFields(
    val labels: List<TrKey>,
    val errors: List<TrKey>,
    val saved: TrKey,
)

private fun adjustFieldsFor(adjust: DeviceAdjust): AdjustFields? = when (adjust) {
    is DeviceAdjustPT -> AdjustFields(
        labels = listOf(
            TrKey.CALIB_FIELD_T1_OFFSET_TADJ, TrKey.CALIB_FIELD_T1_SLOPE_TADJ,
            TrKey.CALIB_FIELD_T2_OFFSET_TADJ, TrKey.CALIB_FIELD_T2_SLOPE_TADJ,
        ),
        errors = listOf(
            TrKey.CALIB_ERR_INVALID_T1_OFFSET_TADJ, TrKey.CALIB_ERR_INVALID_T1_SLOPE_TADJ,
            TrKey.CALIB_ERR_INVALID_T2_OFFSET_TADJ, TrKey.CALIB_ERR_INVALID_T2_SLOPE_TADJ,
        ),
        saved = TrKey.CALIB_OK_2PT_SAVED,
    )
    is DeviceAdjustK -> AdjustFields(
        labels = listOf(TrKey.CALIB_K_ROW_OFFSET, TrKey.CALIB_K_ROW_SLOPE),
        errors = listOf(TrKey.CALIB_ERR_INVALID_T_ADJ_OFFSET, TrKey.CALIB_ERR_INVALID_T_ADJ_SLOPE),
        saved = TrKey.CALIB_OK_K_SAVED,
    )
    else -> null
}

private fun currentUdata(adjust: DeviceAdjust): List<Float> = when (adjust) {
    is DeviceAdjustPT -> adjust.udata
    is DeviceAdjustK -> adjust.udata
    else -> emptyList()
}

/**
 * Adjustment block for WRT_ADJUST with the new coefficients [udata]: the same layout that
 * [DeviceAdjustPT] / [DeviceAdjustK] read (size, type, password, data, udata, crc, LE), CRC is
 * `Checksum.fletcher16UsbLegacy` over all bytes but the last two.
 */
private fun adjustPayload(adjust: DeviceAdjust, udata: List<Float>): ByteArray {
    val n = DeviceAdjust.calibrBlockSize(adjust.deviceType)
    val (type, password, data) = when (adjust) {
        is DeviceAdjustPT -> Triple(adjust.type, adjust.password, adjust.data)
        is DeviceAdjustK -> Triple(adjust.type, adjust.password, adjust.data)
        else -> error("no adjust block for ${adjust.deviceType}")
    }
    val buf = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)
    buf.put(n.toByte())
    buf.put(type.toByte())
    buf.putShort(password.toShort())
    data.forEach { buf.putFloat(it) }
    udata.forEach { buf.putFloat(it) }
    val block = buf.array()
    val crc = Checksum.fletcher16UsbLegacy(block, n - 2)
    block[n - 2] = (crc and 0xFF).toByte()
    block[n - 1] = (crc shr 8 and 0xFF).toByte()
    return block
}

/**
 * The old calibration screen (`Screen.Calibration`): 2PT and K channel adjustment, offset and slope,
 * written to the device via `writeAdjust` (after a write the calibration is re-read from the device).
 * Navigation moves from this screen to "Device"; the sidebar has no item for it.
 */
@Composable
fun CalibrationScreenLegacy() {
    val isDark = LocalThemeIsDark.current.value
    val manager = LocalAppDependencies.current.manager
    val device: Device? by manager.ecl.connectedDevice.collectAsState()
    val adjust = device?.adjust
    val fields = adjust?.let { adjustFieldsFor(it) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            t(TrKey.CALIB_TITLE),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = DS.textPrimary(isDark),
        )
        if (adjust == null || fields == null) {
            AppCard(isDark, Modifier.fillMaxWidth(), Dimens.md) {
                Text(
                    t(TrKey.CALIB_UNAVAILABLE_TITLE),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = DS.textPrimary(isDark),
                )
                Text(
                    t(TrKey.CALIB_UNAVAILABLE_HINT),
                    style = MaterialTheme.typography.bodySmall,
                    color = DS.textMuted(isDark),
                )
            }
            return@Column
        }

        // Fields are refilled from the device when the re-read adjustment arrives after a write.
        val values = remember(adjust) {
            mutableStateListOf<String>().apply { addAll(currentUdata(adjust).map { it.toString() }) }
        }
        var message by remember { mutableStateOf<String?>(null) }
        var messageIsError by remember { mutableStateOf(false) }
        var writing by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        val appLang = LocalAppLanguage.current

        AppCard(isDark, Modifier.fillMaxWidth(), Dimens.md) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "${t(TrKey.CALIB_ADJUST)} · ${adjust.deviceType.title}",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = DS.textPrimary(isDark),
                )
                fields.labels.forEachIndexed { i, label ->
                    DsCompactOutlinedField(
                        value = values[i],
                        onValueChange = { values[i] = it },
                        isDark = isDark,
                        modifier = Modifier.fillMaxWidth(),
                        label = t(label),
                        enabled = !writing,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Reset only in the fields: offset 0, slope 1; to the device on "Save".
                    SecondaryButton(
                        text = t(TrKey.CALIB_RESET_01),
                        onClick = {
                            values.indices.forEach { i -> values[i] = if (i % 2 == 0) "0.0" else "1.0" }
                            message = null
                        },
                        isDark = isDark,
                        enabled = !writing,
                    )
                    PrimaryButton(
                        text = t(TrKey.CALIB_SAVE),
                        enabled = !writing,
                        loading = writing,
                        onClick = {
                            val parsed = values.map { it.trim().replace(',', '.').toFloatOrNull() }
                            val bad = parsed.indexOfFirst { it == null }
                            if (bad >= 0) {
                                message = I18n.string(appLang, fields.errors[bad])
                                messageIsError = true
                                return@PrimaryButton
                            }
                            val udata = parsed.map { it!! }
                            val payload = adjustPayload(adjust, udata)
                            writing = true
                            scope.launch {
                                val ok = withContext(Dispatchers.IO) { manager.instrument.writeAdjust(payload) }
                                writing = false
                                if (ok) {
                                    AuditLogger.log(
                                        AuditAction.CALIBRATION_WRITE,
                                        "${adjust.deviceType.title}: ${udata.joinToString("; ")}",
                                    )
                                    message = I18n.string(appLang, fields.saved)
                                    messageIsError = false
                                } else {
                                    message = I18n.string(appLang, TrKey.CALIB_WRITE_FAILED)
                                    messageIsError = true
                                }
                            }
                        },
                    )
                }
                message?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (messageIsError) DS.red600 else DS.green600,
                    )
                }
            }
        }
    }
}
