/*
 * Maps each audit action to one fixed colour, the same in light and dark themes. The `when` has no
 * else branch, so every AuditAction entry must be listed here.
 */
package com.garvimex.theme

import androidx.compose.ui.graphics.Color
import com.garvimex.audit.AuditAction

/** Цвета строк журнала ([AuditAction]). */
object DsAuditColors {
    fun actionColor(action: AuditAction): Color = when (action) {
        AuditAction.CONFIG_WRITE -> Color(0xFF0EA5E9)
        AuditAction.CALIBRATION_WRITE -> Color(0xFF0EA5E9)
        AuditAction.MASS_CONFIG_WRITE -> Color(0xFF0EA5E9)
        // These reuse chart palette slots: 3 is the PRESSURE violet and 0 is the TEMP red in
        // DS.ChannelColors.
        AuditAction.TEMPLATE_SAVE -> DS.channelColors[3]
        AuditAction.TEMPLATE_DELETE -> DS.channelColors[0]
        AuditAction.SESSION_LOAD -> Color(0xFF10B981)
        AuditAction.REPORT_EXPORT -> DS.amber500
        AuditAction.BUG_REPORT_OPEN -> Color(0xFF64748B)
        AuditAction.BUG_REPORT_EXPORT -> Color(0xFF64748B)
        AuditAction.CONNECT_AUTOSAVE -> DS.amber500
        // The function has no isDark parameter, so this action uses the light-theme muted grey in
        // both themes.
        AuditAction.SETTINGS_CHANGE -> DS.textMutedLight
        AuditAction.APP_START -> Color(0xFF6366F1)
        AuditAction.APP_STOP -> Color(0xFF6366F1)
    }
}
