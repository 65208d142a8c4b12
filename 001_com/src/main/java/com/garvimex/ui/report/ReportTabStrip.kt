/*
 * Draws a report's tab selector whose layout depends on the strip's own measured width. Below
 * 720dp it shows a read-only dropdown, from 720dp up to 940dp a horizontally scrolling row of
 * wrapping chips, and at 940dp or wider a row of equal-width single-line chips. The strip holds no
 * state of its own: the selected index and the menu's expanded flag come from the caller, and each
 * user choice goes back through onTabSelected and onMenuExpandedChange. The private ReportTabChip
 * draws each tab and tracks its own hover and press state to pick its colors.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvimex.theme.DS
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsExposedDropdownMenu
import com.garvimex.theme.Radius

/**
 * Width threshold, compared against the strip's maxWidth, below which the tabs collapse into a
 * dropdown.
 */
internal val ReportTabStripDropdownMaxWidth = 720.dp

@Composable
fun ReportTabStrip(
    tabs: List<String>,
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
    isDark: Boolean,
    menuExpanded: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .clip(Radius.cardShape)
            .background(DS.surface(isDark), Radius.cardShape)
            .border(1.dp, DS.border(isDark), Radius.cardShape)
    ) {
        // The two flags never both hold. At 600dp only useTabDropdown is true. At 800dp only
        // compactTabs is true. At 1000dp neither is true, so the else branch runs.
        val useTabDropdown = maxWidth < ReportTabStripDropdownMaxWidth
        val compactTabs = maxWidth < 940.dp && !useTabDropdown

        when {
            useTabDropdown -> {
                ExposedDropdownMenuBox(
                    expanded = menuExpanded,
                    onExpandedChange = onMenuExpandedChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp)
                ) {
                    // If selectedTab is out of range, such as -1 or an index past the end of a
                    // shorter list, the field shows the first title instead. The tabs list must
                    // not be empty here, because first() throws on an empty list.
                    val selectedTitle = tabs.getOrElse(selectedTab) { tabs.first() }
                    // The field is only a display. onValueChange does nothing and readOnly blocks
                    // typing, while the PrimaryNotEditable anchor makes a tap on the field toggle
                    // the menu through onExpandedChange.
                    DsCompactOutlinedField(
                        value = selectedTitle,
                        onValueChange = {},
                        isDark = isDark,
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor(
                                type = ExposedDropdownMenuAnchorType.PrimaryNotEditable,
                                enabled = true
                            ),
                        readOnly = true,
                        textStyle = MaterialTheme.typography.bodySmall,
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = menuExpanded)
                        }
                    )
                    // Dismissal only asks the caller to collapse the menu. The menu stays open
                    // until the caller passes menuExpanded = false back in.
                    DsExposedDropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { onMenuExpandedChange(false) },
                        isDark = isDark
                    ) {
                        // Each item reports its list index. It then closes the menu, so one tap
                        // both switches tabs and collapses the dropdown.
                        tabs.forEachIndexed { index, title ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = title,
                                        color = DS.textPrimary(isDark),
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                },
                                onClick = {
                                    onTabSelected(index)
                                    onMenuExpandedChange(false)
                                }
                            )
                        }
                    }
                }
            }
            compactTabs -> {
                // horizontalScroll comes before padding, so the padding scrolls with the chips.
                // Alignment.Top keeps chips of different wrapped heights lined up at their top
                // edge.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The 120dp minimum width, together with multi-line labels, lets long titles
                    // wrap instead of squeezing the chips.
                    tabs.forEachIndexed { index, title ->
                        ReportTabChip(
                            label = title,
                            selected = index == selectedTab,
                            isDark = isDark,
                            modifier = Modifier.widthIn(min = 120.dp),
                            singleLine = false,
                            onClick = { onTabSelected(index) }
                        )
                    }
                }
            }
            else -> {
                // Row is wide enough here to fit every tab without scrolling.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f) splits the row's width equally among all tabs. Combined with
                    // singleLine, a label longer than its share is cut to one line.
                    tabs.forEachIndexed { index, title ->
                        ReportTabChip(
                            label = title,
                            selected = index == selectedTab,
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            onClick = { onTabSelected(index) }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ReportTabChip(
    label: String,
    selected: Boolean,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    onClick: () -> Unit
) {
    // The remembered source outlives recomposition and is handed to clickable, so hovered and
    // pressed reflect only this chip's own pointer input.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val pressed by interactionSource.collectIsPressedAsState()

    // The order gives priority: selected beats pressed, and pressed beats hovered. A selected chip
    // therefore stays blue while being pressed. With indication set to null, these colors are the
    // only visual feedback for hover and press.
    val bg = when {
        selected -> DS.blue600
        pressed -> DS.pressedOverlay(isDark)
        hovered -> DS.hoverOverlay(isDark)
        else -> Color.Transparent
    }
    // White text is used on the selected blue background. Hover or press raises the text from
    // muted to primary color.
    val textColor = when {
        selected -> Color.White
        hovered || pressed -> DS.textPrimary(isDark)
        else -> DS.textMuted(isDark)
    }
    // Padding comes after clickable, so the whole padded chip area responds to taps.
    Box(
        modifier = modifier
            .clip(Radius.chipShape)
            .background(bg, Radius.chipShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        // Int.MAX_VALUE removes the line limit, letting compact-mode labels wrap as far as they
        // need. When singleLine is set, the label is limited to one line.
        Text(
            text = label,
            color = textColor,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = if (singleLine) 1 else Int.MAX_VALUE,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
