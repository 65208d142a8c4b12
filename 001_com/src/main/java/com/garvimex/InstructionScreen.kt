/*
 * Builds a scrollable help page with Compose, plus one dialog at a time over it. The page shows a
 * title, an intro or hint that depends on the UI mode, and a hub of onboarding tours that appears
 * only in pro desktop mode. Below them, three reference tiles set a single `overlay` state. After
 * the page column, a `when` on that state draws the matching dialog, and the dialog's dismiss
 * callback sets the state back to None. The section, glossary and FAQ texts are built from
 * translation keys and remembered per language. The FAQ dialog narrows its entries through
 * `filterByFaqQuery` and tracks the open answer by question text, while the other two dialogs
 * track the open item by index.
 */
package com.garvimex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiMode
import com.garvimex.common.UiModePrefs
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.localThemeIsDark
import com.garvimex.ui.onboarding.pro.ProTour
import com.garvimex.ui.onboarding.pro.LocalProOnboarding
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_nav_device
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Takes the language as an argument instead of reading a composition local, so it can be called
 * inside the non-composable `remember(appLang) { ... }` blocks of InstructionScreen, and those
 * lists are rebuilt in the new language when `appLang` changes.
 */
private fun instr(lang: AppLanguage, key: TrKey): String = I18n.string(lang, key)

/**
 * Title and description block of a sidebar section.
 */
private data class SidebarSection(val title: String, val description: String)

// Case-insensitive match on question or answer; a blank query keeps every entry.
private fun filterByFaqQuery(faq: List<FaqEntry>, query: String): List<FaqEntry> {
    // Trimming first means a query of " USB " searches for "USB", and a query of only spaces
    // counts as blank.
    val t = query.trim()
    // On a blank query the input list itself is returned, so the caller gets the full FAQ in its
    // original order.
    if (t.isEmpty()) return faq
    // `filter` keeps the original order of the matches. For example, the query "usb" keeps an
    // entry whose answer contains "USB" even if its question does not, because each field is
    // checked without regard to case.
    return faq.filter {
        it.question.contains(t, ignoreCase = true) || it.answer.contains(t, ignoreCase = true)
    }
}

/**
 * Holds translation keys and icons, not resolved strings, so the caller remembers this list once
 * and translates titles and hints at draw time. The eight entries are laid out two per row by
 * `chunked(2)`, which gives four full rows, so their order here is their order on screen. The
 * Navigation entry uses a fixed title key and icon, while the others take theirs from the matching
 * `Screen` object.
 */
private fun proTourHubEntries(): List<ProTourHubEntry> = listOf(
    ProTourHubEntry(ProTour.Navigation, TrKey.INSTR_SIDEBAR_SECTIONS, TrKey.PRO_ONB_TOUR_NAV_HINT, Res.drawable.ic_nav_device),
    ProTourHubEntry(ProTour.Device, Screen.Device.titleKey, TrKey.PRO_ONB_TOUR_DEVICE_HINT, Screen.Device.iconRes),
    ProTourHubEntry(ProTour.Online, Screen.Online.titleKey, TrKey.PRO_ONB_TOUR_ONLINE_HINT, Screen.Online.iconRes),
    ProTourHubEntry(ProTour.Data, Screen.Data.titleKey, TrKey.PRO_ONB_TOUR_DATA_HINT, Screen.Data.iconRes),
    ProTourHubEntry(ProTour.Chart, Screen.Chart.titleKey, TrKey.PRO_ONB_TOUR_CHART_HINT, Screen.Chart.iconRes),
    ProTourHubEntry(ProTour.Report, Screen.Report.titleKey, TrKey.PRO_ONB_TOUR_REPORT_HINT, Screen.Report.iconRes),
    ProTourHubEntry(ProTour.Audit, Screen.Audit.titleKey, TrKey.PRO_ONB_TOUR_AUDIT_HINT, Screen.Audit.iconRes),
    ProTourHubEntry(ProTour.Settings, Screen.Settings.titleKey, TrKey.PRO_ONB_TOUR_SETTINGS_HINT, Screen.Settings.iconRes),
)

/**
 * Draws a clickable card with an accent-tinted icon beside a title and a subtitle. The title and
 * subtitle are each cut to two lines with an ellipsis, and the card is at least 88 dp tall. No
 * ripple is shown, because `indication = null`; hover or press feedback comes only from swapping
 * the fill color.
 */
@Composable
private fun ProSectionTourTile(
    isDark: Boolean,
    title: String,
    subtitle: String,
    iconRes: DrawableResource,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The interaction source is remembered so the hover and press flows persist across
    // recompositions. The same instance is passed to `clickable`, so its events are what `hovered`
    // and `pressed` observe.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    val accent = DS.blue600
    // The fill is the hover overlay while the pointer is over the card or pressing it, and the
    // idle control fill otherwise. The border stays the plain theme border in both cases.
    val fill = if (hovered || pressed) DS.hoverOverlay(isDark) else DS.controlIdleFill(isDark)
    // The same `Radius.controlShape` is given to `clip` and to the Surface `shape`, so the clipped
    // content and the drawn border share one outline.
    Surface(
        modifier = modifier
            .heightIn(min = 88.dp)
            .clip(Radius.controlShape)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        shape = Radius.controlShape,
        color = fill,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, DS.border(isDark)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = accent,
            )
            // `weight(1f)` gives the text column whatever width the 24 dp icon and the 12 dp
            // spacing leave free. This lets long titles wrap and then ellipsize instead of pushing
            // the icon aside.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = DS.textPrimary(isDark),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = DS.textMuted(isDark),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * A card with a title and a subtitle that also shows a selected state, at least 76 dp tall and
 * without ripple. The caller decides `selected` and what a click does; the tile keeps no selection
 * of its own.
 */
@Composable
private fun ReferenceMaterialTile(
    isDark: Boolean,
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val accent = DS.blue600
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    // A selected tile gets an accent border; any other tile gets the theme border, whether or not
    // it is hovered.
    val border = if (selected) accent else DS.border(isDark)
    // The order of the branches sets the precedence: selection beats hover. A selected tile keeps
    // its accent tint, alpha 0.22 on dark and 0.10 on light, even while hovered. An unselected
    // tile switches between the hover overlay and the idle fill.
    val fill = when {
        selected -> if (isDark) accent.copy(alpha = 0.22f) else accent.copy(alpha = 0.10f)
        hovered || pressed -> DS.hoverOverlay(isDark)
        else -> DS.controlIdleFill(isDark)
    }
    Surface(
        modifier = modifier
            .heightIn(min = 76.dp)
            .clip(Radius.controlShape)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        shape = Radius.controlShape,
        color = fill,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, border),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = DS.textPrimary(isDark),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            // The subtitle also turns to the accent color when selected, so the chosen tile stands
            // out through its border, its fill and its text.
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = if (selected) accent else DS.textMuted(isDark),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Reads the theme and the language from composition locals. Every localized string here is
 * resolved through `instr` with that language, so a language change recomposes the page and
 * rebuilds the remembered lists.
 */
@Composable
fun InstructionScreen() {
    // Reads `.value` of the local here in composition, so a theme switch recomposes the screen and
    // all tiles are redrawn with the new `isDark`.
    val isDark = localThemeIsDark.current.value
    val appLang = LocalAppLanguage.current
    // Nine section entries, each a localized title and description. Keyed on `appLang`, so the
    // list is created once per language, not on every recomposition.
    val sidebarSections = remember(appLang) {
        listOf(
            SidebarSection(instr(appLang, TrKey.INSTR_DEVICE), instr(appLang, TrKey.INSTR_TIME_SYNC_WITH_THE_PC_VIEWING_AND_WRITING_CONFIG)),
            SidebarSection(instr(appLang, TrKey.INSTR_ONLINE), instr(appLang, TrKey.INSTR_CYCLIC_POLLING_WHILE_THE_LOGGER_IS_ON_A_LIVE_TAB)),
            SidebarSection(instr(appLang, TrKey.INSTR_DATA), instr(appLang, TrKey.INSTR_RECORDING_SESSION_CATALOG_SELECTIVE_DOWNLOAD_FRO)),
            SidebarSection(instr(appLang, TrKey.INSTR_CHART), instr(appLang, TrKey.INSTR_TRENDS_FROM_LOADED_MEASUREMENTS_SCALING_CURSOR_A)),
            SidebarSection(instr(appLang, TrKey.INSTR_REPORT), instr(appLang, TrKey.INSTR_EXPORT_TO_PDF_HTML_CSV_AND_OPTIONALLY_EXCEL_XLSX)),
            SidebarSection(instr(appLang, TrKey.INSTR_EVENT_LOG), instr(appLang, TrKey.INSTR_USER_ACTION_AUDIT_TRAIL_CSV_EXPORT_WHEN_NEEDED_U)),
            SidebarSection(instr(appLang, TrKey.INSTR_ECLERK_M_MODIFICATIONS), instr(appLang, TrKey.INSTR_SHORT_OVERVIEW_OF_THE_ECLERK_M_FAMILY_COMPATIBLE)),
            SidebarSection(instr(appLang, TrKey.INSTR_GUIDE), instr(appLang, TrKey.INSTR_USB_WALKTHROUGH_GLOSSARY_AND_FAQS_ON_THIS_PAGE_E)),
            SidebarSection(instr(appLang, TrKey.INSTR_SETTINGS), instr(appLang, TrKey.INSTR_UI_LANGUAGE_THEME_DISPLAY_UNITS_AND_OTHER_APPEAR)),
        )
    }
    // Fifteen glossary terms with definitions, remembered per language just like the sections. The
    // Glossary dialog shows them in this order, one accordion item each.
    val glossary = remember(appLang) {
        listOf(
            GlossaryEntry(instr(appLang, TrKey.INSTR_RECORDING_SESSION), instr(appLang, TrKey.INSTR_A_CONTINUOUS_MEASUREMENT_RECORDING_SEGMENT_IN_LO)),
            GlossaryEntry(instr(appLang, TrKey.INSTR_MFT_SESSION_CATALOG), instr(appLang, TrKey.INSTR_THE_INDEX_OF_RECORDINGS_IN_LOGGER_MEMORY_A_CATAL)),
            GlossaryEntry(instr(appLang, TrKey.INSTR_ONLINE_MONITORING), instr(appLang, TrKey.INSTR_CYCLIC_POLLING_WHILE_THE_LOGGER_IS_ON_MEASUREMEN)),
            GlossaryEntry(instr(appLang, TrKey.INSTR_VIOLATION_THRESHOLDS), instr(appLang, TrKey.INSTR_LOWER_ANDOR_UPPER_BOUND_PER_CHANNEL_CHARTS_AND_R)),
            GlossaryEntry(instr(appLang, TrKey.INSTR_ON_DEVICE_VIOLATION_LATCH), instr(appLang, TrKey.INSTR_IF_A_PARAMETER_STAYS_OUT_OF_RANGE_LONGER_THAN_TH)),
            GlossaryEntry(instr(appLang, TrKey.INSTR_NA_ON_A_CHANNEL), instr(appLang, TrKey.INSTR_NO_VALID_VALUE_SENSOR_ABSENT_LINE_BREAK_OR_DEVIC)),
            GlossaryEntry(instr(appLang, TrKey.INSTR_MULTIPLE_USB_LOGGERS), instr(appLang, TrKey.INSTR_THE_APPLICATION_TOP_BAR_SELECTS_THE_ACTIVE_LOGGE)),
            GlossaryEntry(instr(appLang, TrKey.INSTR_ECL_FILE), instr(appLang, TrKey.INSTR_A_SNAPSHOT_OF_CONFIGURATION_AND_DATA_SAVED_ON_TH)),
            GlossaryEntry(instr(appLang, TrKey.INSTR_HID_AND_USB_TRAFFIC), instr(appLang, TrKey.INSTR_COMMUNICATION_WITH_ECLERK_M_LOGGERS_USES_THE_HID)),
            GlossaryEntry(instr(appLang, TrKey.INSTR_ONLINE_BUFFER), instr(appLang, TrKey.INSTR_THE_LATEST_POINTS_SHOWN_IN_THE_ONLINE_TABLE_AND_)),
            GlossaryEntry(instr(appLang, TrKey.INSTR_REPORT_EXPORT), instr(appLang, TrKey.INSTR_CREATES_PDF_HTML_CSV_OR_EXCEL_FROM_SELECTED_SESS)),
            GlossaryEntry(instr(appLang, TrKey.INSTR_DISPLAY_UNITS), instr(appLang, TrKey.INSTR_HOW_MEASURED_QUANTITIES_APPEAR_IN_TABLES_CHARTS_)),
            GlossaryEntry(instr(appLang, TrKey.INSTR_ON_DEVICE_CONFIGURATION_VS_DATA), instr(appLang, TrKey.INSTR_CONFIGURATION_IS_OPERATING_PARAMETERS_INTERVAL_S)),
            GlossaryEntry(instr(appLang, TrKey.INSTR_START_DELAY), instr(appLang, TrKey.INSTR_IF_THE_DEVICE_FIRMWARE_SUPPORTS_START_DELAY_EXID)),
            GlossaryEntry(instr(appLang, TrKey.INSTR_RECORDING_FIELD_TEMPLATE), instr(appLang, TrKey.INSTR_A_NAMED_SET_OF_CONFIGURATION_FIELD_VALUES_SAVED_)),
        )
    }

    // Twenty-two question and answer pairs, remembered per language. The FAQ dialog opens an
    // answer by matching question text, so two entries with the same question would open and close
    // together.
    val faq = remember(appLang) {
        listOf(
            FaqEntry(instr(appLang, TrKey.INSTR_HOW_IS_DATA_DIFFERENT_FROM_CHART), instr(appLang, TrKey.INSTR_DATA_PROVIDES_TABLES_SELECTIVE_SESSION_DOWNLOAD_)),
            FaqEntry(instr(appLang, TrKey.INSTR_WHERE_DO_I_SYNC_TIME_WITH_THE_PC), instr(appLang, TrKey.INSTR_IN_DEVICE_USE_THE_LOGGER_TIME_BLOCK_REFRESH_THE_)),
            FaqEntry(instr(appLang, TrKey.INSTR_WHY_DID_ONLINE_DATA_DISAPPEAR_AFTER_SWITCHING_US), instr(appLang, TrKey.INSTR_BY_DESIGN_THE_OPERATIONAL_BUFFER_AND_CHART_BELON)),
            FaqEntry(instr(appLang, TrKey.INSTR_CAN_TWO_LOGGERS_BE_USED_AT_THE_SAME_TIME), instr(appLang, TrKey.INSTR_TWO_LOGGERS_MAY_BE_CONNECTED_OVER_USB_BUT_COMMAN)),
            FaqEntry(instr(appLang, TrKey.INSTR_WHAT_DOES_THE_LANGUAGE_IN_SETTINGS_AFFECT), instr(appLang, TrKey.INSTR_UI_LABELS_SOME_SYSTEM_MESSAGES_AND_SECTIONS_OF_P)),
            FaqEntry(
                instr(appLang, TrKey.INSTR_WHERE_IS_AN_EXPORTED_REPORT_SAVED),
                instr(appLang, TrKey.INSTR_EXPORT_BUTTONS_OPEN_THE_SYSTEM_SAVE_DIALOGYOU_CH),
            ),
            FaqEntry(
                instr(appLang, TrKey.INSTR_HOW_DO_I_REPORT_ON_ONLINE_DATA),
                instr(appLang, TrKey.INSTR_THE_MAIN_REPORT_SECTION_BUILDS_FROM_SESSIONS_LOA),
            ),
            FaqEntry(
                instr(appLang, TrKey.INSTR_WHAT_IS_NEEDED_FOR_A_STANDARD_ARCHIVE_REPORT),
                instr(appLang, TrKey.INSTR_REPORT_NEEDS_MEASUREMENTSEITHER_ALREADY_LOADED_I),
            ),
            FaqEntry(
                instr(appLang, TrKey.INSTR_CAN_I_VIEW_DATA_WITHOUT_A_CONNECTED_LOGGER),
                instr(appLang, TrKey.INSTR_YESOPEN_A_SAVED_ECL_WITH_CONFIGURATION_AND_DATA_),
            ),
            FaqEntry(
                instr(appLang, TrKey.INSTR_HOW_DO_CHART_THRESHOLDS_DIFFER_FROM_LOGGER_CONFI),
                instr(appLang, TrKey.INSTR_THRESHOLDS_WRITTEN_TO_THE_LOGGER_UNDER_DEVICE_GO),
            ),
            FaqEntry(
                instr(appLang, TrKey.INSTR_HOW_DO_I_LOAD_SESSIONS_FROM_THE_LOGGER),
                instr(appLang, TrKey.INSTR_OPEN_DATA_WAIT_FOR_THE_SESSION_CATALOG_SELECT_RO),
            ),
            FaqEntry(
                instr(appLang, TrKey.INSTR_WHERE_IS_THE_MODEL_AND_SERIAL_NUMBER),
                instr(appLang, TrKey.INSTR_SUMMARY_IN_THE_TOP_BAR_DETAILS_AND_SN_UNDER_DEVI),
            ),
            FaqEntry(
                instr(appLang, TrKey.INSTR_CAN_I_WRITE_CONFIGURATION_WITHOUT_ONLINE),
                instr(appLang, TrKey.INSTR_NOWRITING_TO_THE_LOGGER_NEEDS_A_STABLE_USB_LINK_),
            ),
            FaqEntry(
                instr(appLang, TrKey.INSTR_WHERE_DO_I_START_AND_STOP_ONLINE),
                instr(appLang, TrKey.INSTR_UNDER_ONLINE_START_BEGINS_POLLING_STOP_ENDS_AND),
            ),
            FaqEntry(
                instr(appLang, TrKey.INSTR_WHY_IS_THE_CHART_EMPTY),
                instr(appLang, TrKey.INSTR_USUALLY_NO_MEASUREMENTS_ARE_LOADED_IN_DATA_YET_L),
            ),
            FaqEntry(
                instr(appLang, TrKey.INSTR_WHERE_ARE_LANGUAGE_THEME_AND_DISPLAY_UNITS),
                instr(appLang, TrKey.INSTR_OPEN_SETTINGS_LANGUAGE_AND_THEME_ARE_GLOBAL_CHAN),
            ),
            FaqEntry(
                instr(appLang, TrKey.INSTR_WHERE_IS_THE_ACTION_HISTORY),
                instr(appLang, TrKey.INSTR_USE_EVENT_LOG_IN_THE_SIDEBAR_EXPORT_TO_CSV_IF_NE),
            ),
            FaqEntry(
                instr(appLang, TrKey.INSTR_HOW_DO_I_PREVIEW_A_REPORT_BEFORE_PDF),
                instr(appLang, TrKey.INSTR_IN_REPORT_GENERATE_HTML_FIRST_FOR_A_QUICK_CHECK_),
            ),
            FaqEntry(
                instr(appLang, TrKey.INSTR_WHERE_ARE_CHART_ONLY_HIGHLIGHT_THRESHOLDS),
                instr(appLang, TrKey.INSTR_USE_THE_CHANNEL_PANEL_IN_CHART_FOR_ONLINE_USE_TH),
            ),
            FaqEntry(
                instr(appLang, TrKey.INSTR_HOW_DO_I_OPEN_AN_ARCHIVE_FROM_ANOTHER_PC),
                instr(appLang, TrKey.INSTR_USE_A_SAVED_ECL_SNAPSHOT_FROM_THE_WELCOME_SCREEN),
            ),
            FaqEntry(
                instr(appLang, TrKey.INSTR_WHAT_IF_THE_TOP_BAR_IS_NOT_ONLINE),
                instr(appLang, TrKey.INSTR_CHECK_USB_CABLEPORT_WITHOUT_A_HUB_CONFIRM_THE_RI),
            ),
            FaqEntry(
                instr(appLang, TrKey.INSTR_WHERE_DO_I_PICK_THE_REPORT_INTERVAL_AND_CHANNELS),
                instr(appLang, TrKey.INSTR_UNDER_REPORT_INTERVAL_FIELDS_PLUS_CHANNEL_AND_SE),
            ),
        )
    }

    // The overlay state is remembered without a key, so a change of language keeps the open
    // dialog. Only `dismissOverlay` or a tile click changes it.
    var overlay by remember { mutableStateOf(InstructionOverlay.None) }
    val dismissOverlay = { overlay = InstructionOverlay.None }
    // Computed on every recomposition straight from UiModePrefs, not remembered. Pro desktop mode
    // needs both platform support and the PRO mode.
    val isProDesktop = UiModePrefs.isDesktopUiModeSupported() && UiModePrefs.mode() == UiMode.PRO
    val proOnboarding = LocalProOnboarding.current
    // Remembered without a key; this is enough because the entries hold keys, not
    // language-specific text.
    val tourEntries = remember { proTourHubEntries() }

    // `padding` comes after `verticalScroll`, so the 12 dp inset is part of the scrolled content
    // and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            instr(appLang, TrKey.INSTR_PROGRAM_GUIDE),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = DS.textPrimary(isDark),
        )
        // The general intro line is left out in pro desktop mode, where the tour hub below takes
        // its place.
        if (!isProDesktop) {
            Text(
                instr(appLang, TrKey.INSTR_ECLERK_M_LOGGERS_OVER_USB_FOLLOW_THE_WALKTHROUGH),
                style = MaterialTheme.typography.bodyMedium,
                color = DS.textMuted(isDark),
                lineHeight = 22.sp,
            )
        }
        // This hint card needs desktop mode support and SIMPLE mode. On a platform without that
        // support, neither this card nor the pro hub appears.
        if (UiModePrefs.isDesktopUiModeSupported() && UiModePrefs.mode() == UiMode.SIMPLE) {
            AppCard(isDark, Modifier.fillMaxWidth(), Dimens.md) {
                Text(
                    text = instr(appLang, TrKey.SIMPLE_WORKFLOW_HINT),
                    style = MaterialTheme.typography.bodyMedium,
                    color = DS.textPrimary(isDark),
                    lineHeight = 22.sp,
                )
            }
        }

        // The hub needs both pro desktop mode and an onboarding controller from
        // `LocalProOnboarding`. If the local provides null, the hub is skipped even in pro mode.
        if (isProDesktop && proOnboarding != null) {
            AppCard(isDark, Modifier.fillMaxWidth(), Dimens.md) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(instr(appLang, TrKey.PRO_ONB_HUB_TITLE), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = DS.textPrimary(isDark))
                    // Starts the Overview tour and passes `Screen.Instruction` as the second
                    // argument, just as every section tile below does.
                    PrimaryButton(
                        text = instr(appLang, TrKey.PRO_ONB_OVERVIEW_BTN),
                        onClick = { proOnboarding.startTour(ProTour.Overview, Screen.Instruction) },
                    )
                    Text(instr(appLang, TrKey.PRO_ONB_SECTION_TOURS_TITLE), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = DS.textPrimary(isDark))
                    // `chunked(2)` splits the entries into pairs. With the eight entries of
                    // `proTourHubEntries`, that makes four rows of two tiles each at equal weight.
                    // An odd count would leave a single entry in the last row.
                    tourEntries.chunked(2).forEach { rowEntries ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Each tile gets `weight(1f)`, so the tiles in a row share its width
                            // evenly, less the 10 dp gaps.
                            rowEntries.forEach { entry ->
                                ProSectionTourTile(
                                    isDark = isDark,
                                    title = instr(appLang, entry.titleKey),
                                    subtitle = instr(appLang, entry.hintKey),
                                    iconRes = entry.iconRes,
                                    onClick = { proOnboarding.startTour(entry.tour, Screen.Instruction) },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            // A lone tile in the last row keeps half the width.
                            if (rowEntries.size == 1) {
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }

        // The Reference heading and its tiles are shown in every UI mode, unlike the
        // mode-dependent blocks above.
        Text(
            instr(appLang, TrKey.INSTR_REFERENCE),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = DS.textPrimary(isDark),
        )
        // Three tiles at equal weight in one row. Each is selected exactly when `overlay` names
        // its dialog, so the open dialog's tile stays highlighted.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A click only sets `overlay`. Clicking the tile of the dialog already open sets the
            // same value and changes nothing.
            ReferenceMaterialTile(
                isDark = isDark,
                title = instr(appLang, TrKey.INSTR_SECTIONS),
                subtitle = instr(appLang, TrKey.INSTR_SIDEBAR_WHAT_EACH_AREA_DOES),
                selected = overlay == InstructionOverlay.Sections,
                onClick = { overlay = InstructionOverlay.Sections },
                modifier = Modifier.weight(1f),
            )
            ReferenceMaterialTile(
                isDark = isDark,
                title = instr(appLang, TrKey.INSTR_GLOSSARY),
                subtitle = instr(appLang, TrKey.INSTR_TERMS_FROM_THIS_GUIDE),
                selected = overlay == InstructionOverlay.Glossary,
                onClick = { overlay = InstructionOverlay.Glossary },
                modifier = Modifier.weight(1f),
            )
            ReferenceMaterialTile(
                isDark = isDark,
                title = instr(appLang, TrKey.INSTR_FAQ),
                subtitle = instr(appLang, TrKey.INSTR_REPORTS_ONLINE_USB),
                selected = overlay == InstructionOverlay.Faq,
                onClick = { overlay = InstructionOverlay.Faq },
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(8.dp))
    }

    // Resolved once, before the `when`, and passed to all three dialogs as their shared hint.
    val accordionHint = t(TrKey.CHART_HELP_ACCORDION_HINT)
    // The dialog is emitted after the page column, and only for a non-None overlay. Each branch is
    // a separate composition group, so leaving a branch drops the state remembered inside it.
    when (overlay) {
        InstructionOverlay.Sections -> {
            // Holds the index of the single open item, or null when all are closed. It is created
            // anew each time the Sections dialog opens, so the dialog always starts collapsed.
            var expanded by remember { mutableStateOf<Int?>(null) }
            HelpDialogFrame(
                isDark = isDark,
                title = instr(appLang, TrKey.INSTR_SIDEBAR_SECTIONS),
                onDismiss = dismissOverlay,
                hint = accordionHint,
            ) {
                // The toggle closes the item if it is already open and otherwise opens it, which
                // closes any other. For example, with item 2 open, tapping 2 sets null and tapping
                // 4 sets 4. The last item gets no divider below it.
                sidebarSections.forEachIndexed { i, sec ->
                    HelpAccordionItem(
                        isDark = isDark,
                        title = sec.title,
                        expanded = expanded == i,
                        onToggle = { expanded = if (expanded == i) null else i },
                        showDividerBelow = i < sidebarSections.lastIndex,
                        body = sec.description,
                    )
                }
            }
        }
        InstructionOverlay.Glossary -> {
            // Kept separate from the Sections index and reset the same way, so opening the
            // Glossary never inherits an open item.
            var expanded by remember { mutableStateOf<Int?>(null) }
            HelpDialogFrame(
                isDark = isDark,
                title = instr(appLang, TrKey.INSTR_GLOSSARY_2),
                onDismiss = dismissOverlay,
                hint = accordionHint,
            ) {
                // Works like the Sections list, with the term as the item title and the definition
                // as its body.
                glossary.forEachIndexed { i, e ->
                    HelpAccordionItem(
                        isDark = isDark,
                        title = e.term,
                        expanded = expanded == i,
                        onToggle = { expanded = if (expanded == i) null else i },
                        showDividerBelow = i < glossary.lastIndex,
                        body = e.definition,
                    )
                }
            }
        }
        InstructionOverlay.Faq -> {
            // The query and the open question live inside this branch, so closing and reopening
            // the FAQ dialog clears the search and collapses all answers.
            var query by remember { mutableStateOf("") }
            // The open answer is tracked by question text, not by position. As filtering shifts
            // the indices, an index would point at a different entry; the text follows the
            // question. A change of language also changes the text, so no answer stays open.
            var expandedQuestion by remember { mutableStateOf<String?>(null) }
            // Filtering reruns only when the query changes, or when `faq` is replaced after a
            // language switch.
            val filtered = remember(faq, query) { filterByFaqQuery(faq, query) }
            HelpDialogFrame(
                isDark = isDark,
                title = instr(appLang, TrKey.INSTR_FREQUENTLY_ASKED_QUESTIONS),
                onDismiss = dismissOverlay,
                hint = accordionHint,
            ) {
                // Each edit also closes the open answer, so a new search always starts with every
                // answer collapsed.
                DsCompactOutlinedField(
                    value = query,
                    onValueChange = {
                        query = it
                        expandedQuestion = null
                    },
                    isDark = isDark,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = instr(appLang, TrKey.INSTR_SEARCH_IN_QUESTIONS_OR_ANSWERS),
                    textStyle = MaterialTheme.typography.bodyMedium.copy(color = DS.textPrimary(isDark)),
                )
                Spacer(Modifier.height(12.dp))
                // When the query matches nothing, a hint to try another keyword is shown in place
                // of the list. The search field stays above it, so the query can still be changed.
                if (filtered.isEmpty()) {
                    Text(
                        instr(appLang, TrKey.INSTR_NO_MATCHES_TRY_ANOTHER_KEYWORD),
                        style = MaterialTheme.typography.bodyMedium,
                        color = DS.textMuted(isDark),
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                } else {
                    // Dividers are based on the filtered list, so the last match shown never gets
                    // a divider below it, whichever entry it is in the full list.
                    filtered.forEachIndexed { i, e ->
                        HelpAccordionItem(
                            isDark = isDark,
                            title = e.question,
                            expanded = expandedQuestion == e.question,
                            onToggle = {
                                expandedQuestion =
                                    if (expandedQuestion == e.question) null else e.question
                            },
                            showDividerBelow = i < filtered.lastIndex,
                            body = e.answer,
                        )
                    }
                }
            }
        }
        // With no overlay, nothing is drawn beyond the page column.
        InstructionOverlay.None -> {}
    }
}
