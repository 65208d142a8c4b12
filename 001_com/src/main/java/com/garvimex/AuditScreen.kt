package com.garvimex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The dropdown fills whatever size the caller's modifier gives it.
 */
private val AuditToolbarControlHeight = 40.dp

/**
 * Zero vertical padding keeps button content from being squeezed inside the fixed 40dp height.
 */
private val AuditToolbarButtonPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)

/**
 * The dropdown menu APIs used here need this experimental opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AuditToolbarFilterDropdown(
    value: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    menuContent: @Composable ColumnScope.() -> Unit
) {
    // The caller owns the expanded state: taps on the anchor and dismissals only report through
    // onExpandedChange, so the caller must update expanded.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = onExpandedChange,
        modifier = modifier
    ) {
        // Container and text colors match in both focus states, so only the border and cursor
        // switch to the accent color when focused.
        val textFieldColors = OutlinedTextFieldDefaults.colors(
            unfocusedContainerColor = if (isDark) Color(0xFF0A1128) else Color.White,
            focusedContainerColor = if (isDark) Color(0xFF0A1128) else Color.White,
            unfocusedBorderColor = if (isDark) Color(0xFF334155) else Color(0xFFCBD5E1),
            focusedBorderColor = Color(0xFF137FEC),
            unfocusedTextColor = if (isDark) Color(0xFFF8FAFC) else Color(0xFF0F172A),
            focusedTextColor = if (isDark) Color(0xFFF8FAFC) else Color(0xFF0F172A),
            cursorColor = Color(0xFF137FEC)
        )
        // Read-only field acting as the anchor for the dropdown menu
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            colors = textFieldColors,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier
                .fillMaxSize()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true)
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
            modifier = Modifier.background(
                if (isDark) Color(0xFF0A1128) else Color(0xFFF1F5F9),
                shape = RoundedCornerShape(12.dp)
            ),
            containerColor = if (isDark) Color(0xFF0A1128) else Color.White,
            border = BorderStroke(
                1.dp,
                if (isDark) Color(0xFF334155) else Color(0xFFE2E8F0)
            ),
            shadowElevation = 8.dp,
            content = menuContent
        )
    }
}

/**
 * Fixes toolbar buttons at the shared 40dp height. The minimum-height call only applies when the
 * parent sets no minimum of its own.
 */
private fun Modifier.auditToolbarButtonHeight(): Modifier =
    this.height(AuditToolbarControlHeight).defaultMinSize(minHeight = AuditToolbarControlHeight)
