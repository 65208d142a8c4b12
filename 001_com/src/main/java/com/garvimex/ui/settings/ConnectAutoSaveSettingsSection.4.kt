package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.dsRoundedHoverClickable

// A clickable row with a checkbox, a label and an optional hint below the label.
@Composable
private fun ConnectAutoSaveCheckRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    isDark: Boolean,
    hint: String? = null,
    compact: Boolean = false,
) {
    // With a hint, items align to the top so the checkbox stays beside the label instead of
    // centring between label and hint; its 2 dp top padding nudges it down toward the label.
    Row(
        modifier = Modifier
            .then(if (compact) Modifier else Modifier.fillMaxWidth())
            .dsRoundedHoverClickable(isDark) { onCheckedChange(!checked) }
            .padding(
                horizontal = if (compact) 4.dp else 6.dp,
                vertical = if (compact) 2.dp else 4.dp,
            ),
        verticalAlignment = if (hint.isNullOrBlank()) Alignment.CenterVertically else Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp),
    ) {
        // The row's click already flips the value, so the checkbox gets no handler of its own and
        // only shows the state.
        DsCheckbox(
            checked = checked,
            onCheckedChange = null,
            modifier = if (hint.isNullOrBlank()) Modifier else Modifier.padding(top = 2.dp),
            isDark = isDark,
        )
        // Only a full-width row gives the text the remaining width; a compact row wraps its
        // content.
        Column(modifier = if (compact) Modifier else Modifier.weight(1f)) {
            Text(
                text = label,
                style = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
                color = DS.textPrimary(isDark),
            )
            // A blank hint counts as absent, the same test that picks the alignment above.
            if (!hint.isNullOrBlank()) {
                Text(
                    text = hint,
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.textMuted(isDark),
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}
