/*
 * Shows the autosave folder setting and reports every edit through one callback, so the caller
 * owns the folder string and this code keeps no state beyond remembered click lambdas. A blank
 * value falls back to the default root hint for both display and actions. Choose seeds the
 * directory picker with the shown path, open passes that same path to openFolderPath, and reset
 * sends an empty string. The invalid flag changes the field colours and adds a warning line but
 * leaves every button active.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.chooseDirectory
import com.garvimex.t
import com.garvimex.theme.CompactSecondaryButton
import com.garvimex.theme.DS
import com.garvimex.theme.Radius

// Folder picker row of the autosave settings: the folder label, the current path
// with its default badge, the choose, open and reset actions, and the warning for
// an invalid folder. A blank saveDir means the default root is used.
@Composable
private fun AutosaveFolderPickerRow(
    isDark: Boolean,
    saveDir: String,
    defaultRootHint: String,
    dirInvalid: Boolean,
    onSaveDirChange: (String) -> Unit
) {
    // isBlank rather than isEmpty, so a whitespace-only value such as "  " also counts as default:
    // it shows the hint, shows the badge and hides reset.
    val isDefault = saveDir.isBlank()
    val displayPath = if (isDefault) defaultRootHint else saveDir

    val fieldShape = Radius.controlShape
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the label take the free width, which pushes the default badge to the
            // row's end.
            Text(
                t(TrKey.CONNECT_AUTOSAVE_FOLDER),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = DS.textPrimary(isDark),
                modifier = Modifier.weight(1f)
            )
            // The badge tracks isDefault, so it appears exactly when the reset button below is
            // hidden.
            if (isDefault) {
                Text(
                    t(TrKey.CONNECT_AUTOSAVE_FOLDER_DEFAULT_BADGE),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (isDark) DS.blue400 else DS.blue600,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .clip(Radius.pillShape)
                        .background(DS.blue100.copy(alpha = if (isDark) 0.25f else 1f))
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                )
            }
        }
        // Clipping before border and background keeps the tint inside the rounded control shape;
        // both the border and the fill turn red while dirInvalid is true.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier
                .fillMaxWidth()
                .clip(fieldShape)
                .border(
                    width = 1.dp,
                    color = if (dirInvalid) DS.red600.copy(alpha = 0.55f) else DS.border(isDark),
                    shape = fieldShape
                )
                .background(
                    if (dirInvalid) {
                        // Dark theme uses double the red alpha, 0.12 against 0.06, so the tint
                        // stays visible on a dark surface.
                        DS.red600.copy(alpha = if (isDark) 0.12f else 0.06f)
                    } else {
                        DS.buttonSecondaryBaseBg(isDark)
                    },
                    fieldShape
                )
                .padding(start = 12.dp, top = 8.dp, end = 8.dp, bottom = 8.dp)
        ) {
            // The weight keeps the choose button on screen; a long path wraps to at most two lines
            // and is then cut with an ellipsis.
            Text(
                displayPath,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                color = DS.textPrimary(isDark),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The click lambda is remembered with displayPath as a key, so after a change the
            // picker opens at the new path rather than at the one from the first composition.
            CompactSecondaryButton(
                label = t(TrKey.CONNECT_AUTOSAVE_FOLDER_CHOOSE),
                onClick = remember(displayPath, onSaveDirChange) {
                    {
                        // A null result from the picker leaves the setting untouched; only a
                        // returned path reaches the callback.
                        val picked = chooseDirectory(displayPath)
                        if (picked != null) {
                            onSaveDirChange(picked)
                        }
                    }
                },
                isDark = isDark,
                modifier = Modifier.widthIn(min = 88.dp)
            )
        }
        // The warning sits under the field, outside the bordered row, so it adds height only when
        // shown.
        if (dirInvalid) {
            Text(
                t(TrKey.CONNECT_AUTOSAVE_FOLDER_INVALID),
                style = MaterialTheme.typography.labelSmall,
                color = DS.red600
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CompactSecondaryButton(
                label = t(TrKey.CONNECT_AUTOSAVE_FOLDER_OPEN),
                onClick = remember(this, saveDir, displayPath) { { openFolderPath(displayPath) } },
                isDark = isDark
            )
            if (!isDefault) {
                // Sending "" makes saveDir blank, so the next composition shows the hint and badge
                // and drops this button.
                CompactSecondaryButton(
                    label = t(TrKey.CONNECT_AUTOSAVE_FOLDER_RESET),
                    onClick = remember(onSaveDirChange) { { onSaveDirChange("") } },
                    isDark = isDark
                )
            }
        }
    }
}
