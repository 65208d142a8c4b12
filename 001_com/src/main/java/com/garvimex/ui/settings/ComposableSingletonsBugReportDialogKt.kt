/*
 * Holds composable lambdas, created once as object fields, that show the bug report dialog's
 * translated labels by looking up TrKey keys through t.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.garvimex.t
import com.garvimex.TrKey

object ComposableSingletonsBugReportDialogKt {
    // Label of the export button, limited to two centred lines
    val `lambda-2108237188`: @Composable RowScope.() -> Unit = {
        Text(
            t(TrKey.BUG_REPORT_EXPORT_BTN),
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = MaterialTheme.typography.labelLarge.copy(
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            ),
        )
    }

    /**
     * OK button label; like the export label, it has a RowScope receiver, so it can only be
     * invoked inside a RowScope.
     */
    val `lambda-984753255`: @Composable RowScope.() -> Unit = {
        Text(t(TrKey.COMMON_OK))
    }

    /**
     * Title for a successful log export; it has no receiver, so it works as plain composable
     * content.
     */
    val `lambda-1300064480`: @Composable () -> Unit = {
        Text(t(TrKey.SETTINGS_LOG_EXPORT_SUCCESS_TITLE))
    }
}
