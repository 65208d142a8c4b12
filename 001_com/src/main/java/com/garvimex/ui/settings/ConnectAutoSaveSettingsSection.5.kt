package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS
import com.garvimex.theme.dsRoundedHoverClickable

// Radio row that shows a label, an optional hint below it, and a radio button;
// clicking anywhere on the row selects the item.
@Composable
private fun ConnectAutoSaveRadioRow(
    label: String,
    hint: String,
    selected: Boolean,
    onSelect: () -> Unit,
    isDark: Boolean,
) {
    // Top alignment keeps the button level with the label's first line when a hint follows.
    Row(
    modifier =
    Modifier
    .fillMaxWidth()
    .dsRoundedHoverClickable(isDark = isDark, onClick = onSelect)
    .padding(horizontal = 6.dp, vertical = 2.dp),
    verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The row handles the click, so a null onClick keeps the button from being a second,
        // separate touch target.
        RadioButton(selected = selected, onClick = null)
        // Weight lets the text take the rest of the width and wrap instead of pushing past the
        // row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(label, color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodyMedium)
            // A blank or whitespace-only hint adds no second line, so the row keeps its
            // single-line height.
            if (hint.isNotBlank()) {
                Text(hint, color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
