package com.garvimex.theme

import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.garvimex.audit.AuditAction
import com.garvimex.device.DeviceChannel

/**
 * ═══════════════════════════════════════════════════════════════════════════
 * Design system tokens.
 * ═══════════════════════════════════════════════════════════════════════════
 *
 * They use standard `Color` from Compose and provide both
 * light and dark theme variants.
 *
 * Usage:
 *   val bg = if (isDark) DS.BgDark else DS.BgLight
 *   val text = DS.textPrimary(isDark)
 */
object DS {

    // ── Brand Colors ────────────────────────────────────────────────────
    /** Primary brand blue. */
    val Blue600 = Color(0xFF2563EB)

    /** Deeper blue. */
    val Blue700 = Color(0xFF1D4ED8)

    /** Light blue. */
    val Blue100 = Color(0xFFDBEAFE)

    /** Lighter blue. */
    val Blue400 = Color(0xFF60A5FA)

    // ── Surface & Background ────────────────────────────────────────────
    /** Main surface background — pure white in the light theme. */
    val SurfaceLight = Color(0xFFFFFFFF)
    /**
     * The dark surface also serves as the idle control fill in controlIdleFill, so changing it
     * recolors both.
     */
    val SurfaceDark  = Color(0xFF18181B)

    /** Main content area / body background. */
    val BgLight = SurfaceLight
    /**
     * Bg and surface resolve to the same color in both themes, so bg() and surface() return
     * identical values.
     */
    val BgDark  = SurfaceDark

    /** Elevated container background. */
    val ContainerLight = Color(0xFFF6F7F9)
    val ContainerDark  = Color(0xFF27272A)

    /** Border color. */
    val BorderLight = Color(0xFFE5E7EB)
    /**
     * BorderDark holds the same value as ContainerDark. They are separate vals, so editing one
     * does not change the other.
     */
    val BorderDark  = Color(0xFF27272A)

    // ── Text ────────────────────────────────────────────────────────────
    val TextPrimaryLight = Color(0xFF111827)
    val TextPrimaryDark  = Color(0xFFFFFFFF)

    val TextMutedLight = Color(0xFF6B7280)
    val TextMutedDark  = Color(0xFF9CA3AF)

    val TextSubLight = Color(0xFF374151)
    val TextSubDark  = Color(0xFFD4D4D8)

    // ── Status Colors ───────────────────────────────────────────────────
    val Red600    = Color(0xFFDC2626)
    /**
     * Red100 is the light dangerFill. Red900bg is not used by any getter in this object.
     */
    val Red100    = Color(0xFFFEE2E2)
    val Red900bg  = Color(0xFF450A0A)

    /**
     * The hex literals match the Tailwind palette names used in the val names.
     */
    val Green600  = Color(0xFF16A34A)
    val Green400  = Color(0xFF4ADE80)
    val Amber400  = Color(0xFFFBBF24)
    val Amber500  = Color(0xFFF59E0B)

    /**
     * Channel type → color mapping.
     *
     * Index mapping:
     *   0 = TEMP      → #EF4444 (red)
     *   1 = RH        → #3B82F6 (blue)
     *   2 = TD        → #10B981 (green)
     *   3 = PRESSURE  → #8B5CF6 (violet)
     *   4 = VOLTAGE   → #F59E0B (amber)
     *   5 = AH        → #06B6D4 (cyan)
     */
    val ChannelColors = listOf(
        Color(0xFFEF4444),  // 0 TEMP
        Color(0xFF3B82F6),  // 1 RH
        Color(0xFF10B981),  // 2 TD (dew point)
        Color(0xFF8B5CF6),  // 3 PRESSURE
        Amber500,             // 4 VOLTAGE
        Color(0xFF06B6D4),    // 5 AH
    )

    /** Convenience aliases for common channel types. */
    val ChannelColorDerivedAh = ChannelColors[5]
    /**
     * These aliases read ChannelColors by position, so reordering that list silently changes them.
     * Index 2 is TD and index 5 is AH.
     */
    val ChannelColorDerivedTd = ChannelColors[2]

    /** Warning amber. */
    val WarningAmber = Color(0xFFD97706)

    // ── Interactive State Backgrounds ───────────────────────────────────
    val buttonSecondaryBaseBgDark     = Color(0xFF3F3F46)
    val buttonSecondaryHoverBgDark    = Color(0xFF52525B)
    val buttonSecondaryPressedBgDark  = Color(0xFF47474F)
    /**
     * The light secondary fill is BorderLight itself, so changing BorderLight also changes this
     * fill.
     */
    val buttonSecondaryBaseBgLight    = BorderLight
    val buttonSecondaryHoverBgLight   = Color(0xFFD1D5DB)
    val buttonSecondaryPressedBgLight = Color(0xFFC7CBD3)
    /**
     * Blue50 and Blue200 have no theme-aware getter here and are read directly.
     */
    val Blue50               = Color(0xFFEFF6FF)
    val Blue200              = Color(0xFFBFDBFE)

    // ── Shared tokens ───────────────────────────────────────────────────
    /**
     * Tooltip surface — dark in both themes so it reads as floating above
     * any panel.
     */
    val tooltipSurfaceDark  : Color = Color(0xFF3F3F46)      // zinc-700
    /**
     * The light-theme tooltip is darker than the dark-theme one, so it stays dark against white
     * panels. tooltipText is shared by both themes for that reason.
     */
    val tooltipSurfaceLight : Color = Color(0xFF1F2937)      // gray-800
    val tooltipText         : Color = Color(0xFFF4F4F5)      // light text on the dark tooltip surface, both themes

    /**
     * Destructive foreground in dark theme. Light theme uses [Red600].
     */
    val dangerFgDark        : Color = Color(0xFFF87171)      // red-400

    /**
     * Destructive border in light theme — softer than [Red600].
     */
    val dangerBorderLight   : Color = Color(0xFFFCA5A5)      // red-300

    // ════════════════════════════════════════════════════════════════════
    // Theme-aware composable getters
    // ════════════════════════════════════════════════════════════════════

    @Composable fun surface(isDark: Boolean)   = if (isDark) SurfaceDark else SurfaceLight
    @Composable fun bg(isDark: Boolean)        = if (isDark) BgDark else BgLight
    @Composable fun container(isDark: Boolean) = if (isDark) ContainerDark else ContainerLight
    /** Editorial settings row (list), not [surface] card tone. */
    @Composable fun settingsRowBg(isDark: Boolean)      = if (isDark) Color(0xFF52525B) else ContainerLight
    /**
     * In dark, the hover fill (0xFF3F3F46) is darker than the resting row (0xFF52525B). In light
     * it moves from ContainerLight to BorderLight.
     */
    @Composable fun settingsRowHoverBg(isDark: Boolean) = buttonSecondaryBaseBg(isDark)
    @Composable fun border(isDark: Boolean)    = if (isDark) BorderDark else BorderLight
    @Composable fun textPrimary(isDark: Boolean) = if (isDark) TextPrimaryDark else TextPrimaryLight
    @Composable fun textMuted(isDark: Boolean)   = if (isDark) TextMutedDark else TextMutedLight
    @Composable fun textSub(isDark: Boolean)     = if (isDark) TextSubDark else TextSubLight
    fun buttonSecondaryBaseBg(isDark: Boolean)    = if (isDark) buttonSecondaryBaseBgDark else buttonSecondaryBaseBgLight
    fun buttonSecondaryHoverBg(isDark: Boolean)   = if (isDark) buttonSecondaryHoverBgDark else buttonSecondaryHoverBgLight
    fun buttonSecondaryPressedBg(isDark: Boolean) = if (isDark) buttonSecondaryPressedBgDark else buttonSecondaryPressedBgLight
    /** Canonical secondary button fill aliases (map to legacy base/hover/pressed). */
    fun buttonSecondaryFill(isDark: Boolean) = buttonSecondaryBaseBg(isDark)
    /**
     * These only forward to the base, hover and pressed getters, so both names always give the
     * same color.
     */
    fun buttonSecondaryFillHover(isDark: Boolean) = buttonSecondaryHoverBg(isDark)
    fun buttonSecondaryFillPressed(isDark: Boolean) = buttonSecondaryPressedBg(isDark)
    /**
     * The foreground reuses the TextSub tones, not TextPrimary.
     */
    fun buttonSecondaryFg(isDark: Boolean)       = if (isDark) TextSubDark else TextSubLight
    fun buttonSecondaryOutline(isDark: Boolean)    = if (isDark) BorderDark else BorderLight

    /** Tooltip popup surface — see [tooltipSurfaceDark]/[tooltipSurfaceLight]. */
    fun tooltipSurface(isDark: Boolean) = if (isDark) tooltipSurfaceDark else tooltipSurfaceLight

    /** Translucent hover/pressed overlay backgrounds. */
    fun hoverOverlay(isDark: Boolean): Color =
        if (isDark) Color.White.copy(alpha = 0.07f) else Color.Black.copy(alpha = 0.045f)

    /**
     * Pressed is always stronger than hover in the same theme: alpha 0.11 against 0.07 in dark,
     * and 0.07 against 0.045 in light. Light uses black and dark uses white, so the overlay
     * darkens light panels and lightens dark ones.
     */
    fun pressedOverlay(isDark: Boolean): Color =
        if (isDark) Color.White.copy(alpha = 0.11f) else Color.Black.copy(alpha = 0.07f)

    /** Resting fill for interactive controls when idle/unhovered. */
    fun controlIdleFill(isDark: Boolean): Color = if (isDark) SurfaceDark else SurfaceLight

    /** Muted informational chip background. */
    fun metaChipBg(isDark: Boolean): Color =
        if (isDark) ContainerDark.copy(alpha = 0.94f) else Color(0xFFF0F2F5)

    /** Table/log grid header strip — [Blue700] dark, [Blue600] light. */
    fun tableHeaderBg(isDark: Boolean): Color = if (isDark) Blue700 else Blue600

    /** Destructive label/icon — [dangerFgDark] dark, [Red600] light. */
    fun dangerFg(isDark: Boolean) = if (isDark) dangerFgDark else Red600

    /** Destructive secondary-button border — translucent [Red600] dark, [dangerBorderLight] light. */
    fun dangerBorder(isDark: Boolean): Color =
        if (isDark) Red600.copy(alpha = 0.40f) else dangerBorderLight

    /**
     * Softer destructive fill, distinct from the stronger
     * [dangerFillHover]/[dangerFillPressed] states.
     */
    fun dangerFill(isDark: Boolean): Color =
        if (isDark) Red600.copy(alpha = 0.22f) else Red100

    /**
     * In the light theme hover and pressed share the single fill 0xFFFECACA. Only the dark theme
     * steps Red600 alpha from 0.22 to 0.30 to 0.38 across rest, hover and pressed.
     */
    fun dangerFillHover(isDark: Boolean): Color =
        if (isDark) Red600.copy(alpha = 0.30f) else Color(0xFFFECACA)

    fun dangerFillPressed(isDark: Boolean): Color =
        if (isDark) Red600.copy(alpha = 0.38f) else Color(0xFFFECACA)

    /** Track fill for determinate / value progress bars. */
    @Composable
    fun progressTrackColor(isDark: Boolean) = buttonSecondaryBaseBg(isDark)

    /** Channel color by [DeviceChannel.Type] at [paletteIndex]; theme-invariant hues. */
    fun channelColorByType(type: DeviceChannel.Type, paletteIndex: Int = 0): Color =
        ChartChannelColors.defaultColorForChannel(type, paletteIndex, null)

    /** Chart canvas plot interior fill. */
    fun chartPlotFill(isDark: Boolean): Color = DsChartTheme.plotFill(isDark)

    /** Minor grid line on chart canvases. */
    fun chartGridMinor(isDark: Boolean): Color = DsChartTheme.gridMinor(isDark)

    /** Heavy grid/axis lines on chart canvases. */
    fun chartAxisHeavy(isDark: Boolean): Color = DsChartTheme.axisHeavy(isDark)

    /** Tick marks on chart axes. */
    fun chartAxisTick(isDark: Boolean): Color = DsChartTheme.axisTick(isDark)

    /** Cursor line and cursor time text on charts. */
    fun chartCursorTime(isDark: Boolean): Color = DsChartTheme.cursorTime(isDark)

    /** Session-boundary markers on the chart. */
    fun chartSessionBoundary(isDark: Boolean): Color = DsChartTheme.sessionBoundary(isDark)

    /** Background of a connection/status indicator. */
    fun connectionBackground(isDark: Boolean, kind: ConnectionKind): Color =
        DsConnectionTheme.background(isDark, kind.toDs())

    /** Foreground (text/icon) for a connection/status indicator. */
    fun connectionForeground(isDark: Boolean, kind: ConnectionKind): Color =
        DsConnectionTheme.foreground(isDark, kind.toDs())

    /** Small status dot for a connection/status indicator. */
    fun connectionDot(isDark: Boolean, kind: ConnectionKind): Color =
        DsConnectionTheme.dot(isDark, kind.toDs())

    /** Foreground (icon/text) color for an audit-log action. */
    fun auditActionColor(action: AuditAction): Color = DsAuditColors.actionColor(action)

    /** Material [CheckboxColors] for the design system. */
    @Deprecated("Use dsCheckboxColors", ReplaceWith("dsCheckboxColors(isDark)"))
    @Composable fun checkboxColors(isDark: Boolean): CheckboxColors = dsCheckboxColors(isDark)

    /**
     * Connection status of a device, used to pick the connection tokens above.
     */
    @Deprecated("Use DsConnectionKind", ReplaceWith("DsConnectionKind"))
    enum class ConnectionKind { Connected, OfflineEcl, Disconnected }

    /** Unchecked box border stroke. */
    @Deprecated("Use checkboxUncheckedStroke", ReplaceWith("checkboxUncheckedStroke(isDark)"))
    fun checkboxUnchecked(isDark: Boolean) = checkboxUncheckedStroke(isDark)

    /** Material [SwitchColors] for the design system. */
    @Deprecated("Use dsSwitchColors", ReplaceWith("dsSwitchColors(isDark)"))
    @Composable fun switchColors(isDark: Boolean): SwitchColors = dsSwitchColors(isDark)
}

/** Maps the legacy [DS.ConnectionKind] to the connection state used by [DsConnectionTheme]. */
internal fun DS.ConnectionKind.toDs(): com.garvimex.theme.semantics.DsConnectionState = when (this) {
    // The `when` has no else branch, so adding a ConnectionKind entry will not compile until it is
    // mapped here. OfflineEcl is the only kind that maps to the cache state rather than to plain
    // Offline.
    DS.ConnectionKind.Connected -> com.garvimex.theme.semantics.DsConnectionState.Online
    DS.ConnectionKind.OfflineEcl -> com.garvimex.theme.semantics.DsConnectionState.OfflineCache
    DS.ConnectionKind.Disconnected -> com.garvimex.theme.semantics.DsConnectionState.Offline
}
