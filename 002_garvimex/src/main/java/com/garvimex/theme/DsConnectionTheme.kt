/*
 * Picks the background, foreground and status-dot colours for each DsConnectionKind, with a light
 * and a dark variant of each.
 */
package com.garvimex.theme

import androidx.compose.ui.graphics.Color

/** Семантические цвета по [DsConnectionKind]. */
object DsConnectionTheme {
    fun background(isDark: Boolean, kind: DsConnectionKind): Color =
        when (kind) {
            // This 12% green wash ignores isDark, as does the Online foreground.
            DsConnectionKind.Online -> DS.green600.copy(alpha = 0.12f)
            // Attached and OfflineEcl share blue100 in the light theme and differ only in dark
            // alpha, 0.45 against 0.5.
            DsConnectionKind.Attached -> if (isDark) Color(0xFF1E3A5F).copy(alpha = 0.45f) else DS.blue100
            DsConnectionKind.OfflineEcl -> if (isDark) Color(0xFF1E3A5F).copy(alpha = 0.5f) else DS.blue100
            DsConnectionKind.Disconnected -> DS.buttonSecondaryBaseBg(isDark)
        }

    fun foreground(isDark: Boolean, kind: DsConnectionKind): Color =
        when (kind) {
            DsConnectionKind.Online -> DS.green600
            // These two kinds also share this foreground and their dot colours, so only the dark
            // background tells them apart.
            DsConnectionKind.Attached -> if (isDark) DS.blue400 else DS.blue600
            DsConnectionKind.OfflineEcl -> if (isDark) DS.blue400 else DS.blue600
            DsConnectionKind.Disconnected -> if (isDark) DS.textMutedDark else DS.textMutedLight
        }

    fun dot(isDark: Boolean, kind: DsConnectionKind): Color =
        when (kind) {
            DsConnectionKind.Online -> Color(0xFF22C55E)
            DsConnectionKind.Attached -> if (isDark) DS.blue400 else DS.blue600
            DsConnectionKind.OfflineEcl -> if (isDark) DS.blue400 else DS.blue600
            // The dot is the dark muted grey in both themes, unlike the Disconnected foreground.
            DsConnectionKind.Disconnected -> DS.textMutedDark
        }
}
