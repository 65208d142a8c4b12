/*
 * Shows a modal dialog announcing a release, with a muted title, the formatted version, an
 * optional headline, a scrollable body and a full-width dismiss button. The theme darkness and the
 * language are read from composition locals, and the release's headline and body are resolved for
 * that language before layout. One remembered scroll state is shared by the body column and its
 * scrollbar, so the two stay in step. The caller's onDismiss runs both when the dialog asks to
 * close and when the button is pressed.
 */
package com.garvimex.whatsnew

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.ui.PlatformVerticalScrollbar

@Composable
fun WhatsNewDialog(release: WhatsNewRelease, onDismiss: () -> Unit) {
    val isDark by LocalThemeIsDark.current
    val lang = LocalAppLanguage.current
    val headline = release.headline(lang)
    val body = release.bodyText(lang)
    // Remembered across recompositions; the same object must reach both verticalScroll and
    // PlatformVerticalScrollbar, or the scrollbar would not follow the text.
    val scrollState = rememberScrollState()

    // Turning off the platform default width lets the card's widthIn range of 480 to 640 dp set
    // the dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        AppDialogCard(
            isDark = isDark,
            modifier = Modifier
                .widthIn(min = 480.dp, max = 640.dp)
                .padding(horizontal = 16.dp),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(Dimens.md),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = t(TrKey.WHATS_NEW_TITLE),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Medium,
                    color = DS.textMuted(isDark),
                )
                // The format key receives release.versionKey as its argument, so the version value
                // is placed inside translated text.
                Text(
                    text = t(TrKey.WHATS_NEW_VERSION_FMT, release.versionKey),
                    style = MaterialTheme.typography.titleLarge,
                    fontSize = 26.sp,
                    lineHeight = 32.sp,
                    fontWeight = FontWeight.Bold,
                    color = DS.textPrimary(isDark),
                )
                // An empty or whitespace-only headline is skipped, so no blank row takes up a
                // spacedBy gap.
                if (headline.isNotBlank()) {
                    Text(
                        text = headline,
                        style = MaterialTheme.typography.titleMedium,
                        fontSize = 20.sp,
                        lineHeight = 28.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = DS.textPrimary(isDark),
                    )
                }
                // Bounds the body area to between 120 and 320 dp; the fillMaxHeight children fill
                // this bounded height, and longer text scrolls instead of stretching the dialog.
                Box(Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 320.dp)) {
                    Row(Modifier.fillMaxWidth()) {
                        // weight(1f) gives the text column all the width the scrollbar leaves, and
                        // the end padding keeps the text off the scrollbar.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .verticalScroll(scrollState)
                                .padding(end = 4.dp),
                        ) {
                            Text(
                                text = body,
                                style = MaterialTheme.typography.bodyLarge,
                                fontSize = 18.sp,
                                lineHeight = 28.sp,
                                color = DS.textPrimary(isDark),
                            )
                        }
                        PlatformVerticalScrollbar(
                            modifier = Modifier.fillMaxHeight().padding(start = 2.dp),
                            scrollState = scrollState,
                        )
                    }
                }
                // Calls the same onDismiss as the dialog's dismiss request, so the caller sees one
                // close path whether the user taps outside or presses the button.
                PrimaryButton(
                    text = t(TrKey.WHATS_NEW_GOT_IT),
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
