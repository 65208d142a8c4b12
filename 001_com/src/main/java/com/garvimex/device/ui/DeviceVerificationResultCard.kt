/*
 * Renders a verification summary as a vertical block: a headline colored by the summary's tone,
 * the summary's info lines in the chosen language, and, when a registry URL is present and passes
 * sanitizing, a one-line tappable link with a copy button. A successful copy sets a local flag
 * that swaps the copy icon for a check and shows a confirmation text. A coroutine job then clears
 * the flag after 2500 ms. Each new copy cancels the pending job, so the timer restarts.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.platform.copyTextToClipboard
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.verification.FgisMeterVerification
import com.garvimex.verification.MeterVerificationSummary
import com.garvimex.verification.MeterVerificationTone
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_check
import norvonix.common.generated.resources.ic_copy
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

/**
 * Compact verification result block (headline, info lines, registry link).
 */
@Composable
fun DeviceVerificationResultCard(
    summary: MeterVerificationSummary,
    appLang: AppLanguage,
    isDark: Boolean,
) {
    // Any language other than RU falls back to the English fields. The headline and the lines are
    // chosen by the same test, so they always match in language.
    val headline = if (appLang == AppLanguage.RU) summary.headlineRu else summary.headlineEn
    val lines = if (appLang == AppLanguage.RU) summary.linesRu else summary.linesEn
    // This is a `when` used as a value, so adding a tone to the enum without a branch here fails
    // to compile. NEUTRAL shares the secondary text color used by the info lines.
    val headlineColor =
        when (summary.tone) {
            MeterVerificationTone.POSITIVE -> Color(0xFF15803D)
            MeterVerificationTone.WARNING -> Color(0xFFD97706)
            MeterVerificationTone.NEGATIVE -> DS.red600
            MeterVerificationTone.NEUTRAL -> DS.textSub(isDark)
        }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = headline,
            style = MaterialTheme.typography.titleSmall,
            color = headlineColor,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.fillMaxWidth(),
        )
        // Lines render in list order. An empty list leaves only the headline.
        for (line in lines) {
            Text(
                text = line,
                style = MaterialTheme.typography.labelSmall,
                color = DS.textSub(isDark),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The link row exists only for a non-null registryUrl. If sanitizeFgisUserLink returns
        // null, the `let` exits early and nothing is shown, so the raw URL is never displayed or
        // opened.
        summary.registryUrl?.let { url ->
            val safeUrl = FgisMeterVerification.sanitizeFgisUserLink(url) ?: return@let
            val uriHandler = LocalUriHandler.current
            // Keyed on safeUrl, so a different link starts with a fresh copied flag and no pending
            // job.
            var linkCopied by remember(safeUrl) { mutableStateOf(false) }
            // This scope is tied to the composition, so leaving it cancels any pending reset job.
            val scope = rememberCoroutineScope()
            var resetJob by remember(safeUrl) { mutableStateOf<Job?>(null) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // `weight(1f, fill = false)` lets the URL shrink and ellipsize to leave room for
                // the button, without stretching past its own width.
                Text(
                    text = safeUrl,
                    style =
                        MaterialTheme.typography.labelSmall.copy(
                            color = DS.blue600,
                            textDecoration = TextDecoration.Underline,
                        ),
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                    modifier =
                        Modifier
                            .weight(1f, fill = false)
                            .wrapContentWidth(Alignment.Start)
                            .clickable {
                                // runCatching swallows any exception from openUri, so a tap that
                                // cannot open the link does nothing instead of crashing.
                                runCatching { uriHandler.openUri(safeUrl) }
                            },
                )
                // The confirmation state changes only when copyTextToClipboard reports success; a
                // false return leaves the UI as it was.
                IconButton(
                    modifier = Modifier.size(28.dp),
                    onClick = {
                        if (copyTextToClipboard(safeUrl)) {
                            linkCopied = true
                            // Cancelling first restarts the window. For example, copying at 0 s
                            // and again at 2.0 s clears the flag at 4.5 s, not at 2.5 s.
                            resetJob?.cancel()
                            resetJob =
                                scope.launch {
                                    delay(2500L)
                                    linkCopied = false
                                }
                        }
                    },
                ) {
                    // Both the icon and its tint follow linkCopied.
                    Icon(
                        painter = painterResource(if (linkCopied) Res.drawable.ic_check else Res.drawable.ic_copy),
                        contentDescription = t(TrKey.DEVICE_VERIFICATION_COPY_LINK),
                        tint = if (linkCopied) DS.green600 else DS.blue600,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
            // Shown below the link row for the same window as the check icon.
            if (linkCopied) {
                Text(
                    text = t(TrKey.DEVICE_VERIFICATION_LINK_COPIED),
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.green600,
                )
            }
        }
    }
}
