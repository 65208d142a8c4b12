package com.garvimex.ui.report

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.theme.DS

/**
 * Small blue label used as the content of the text button for report thresholds taken from the device.
 *
 * It is a composable lambda with a [RowScope] receiver, held once so that Compose reuses the same instance
 * instead of allocating a new lambda on every recomposition of [ReportPreparePanel].
 */
internal val reportThreshFromDeviceLabel: @Composable RowScope.() -> Unit = {
    Text(text = t(TrKey.REPORT_THRESH_FROM_DEVICE), color = DS.blue600, style = MaterialTheme.typography.labelSmall)
}
