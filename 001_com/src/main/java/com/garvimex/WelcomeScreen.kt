package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_cable
import org.jetbrains.compose.resources.painterResource

/**
 * Start screen while there is neither a connected device nor a demo: asks to connect the logger over USB
 * and has a button to open a saved .ecl file ([onOpenFile]: file choice and `ecl.loadEclConfig`).
 */
@Composable
fun WelcomeScreen(
    isDark: Boolean,
    onOpenFile: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AppCard(isDark = isDark, modifier = Modifier.widthIn(max = 480.dp).padding(24.dp)) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(
                    painter = painterResource(Res.drawable.ic_cable),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = DS.textMuted(isDark),
                )
                Text(
                    t(TrKey.WELCOME_TITLE),
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    t(TrKey.WELCOME_HINT),
                    color = DS.textSub(isDark),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                PrimaryButton(
                    text = t(TrKey.WELCOME_LOAD_ECL),
                    onClick = onOpenFile,
                )
                Text(
                    t(TrKey.WELCOME_FOOTNOTE),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
