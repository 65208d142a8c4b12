package com.garvimex.device.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.device.masswrite.MassConfigWriteSession
import com.garvimex.theme.DS
import com.garvimex.theme.Radius

// Content of the progress sheet: the current detail text, then a bordered panel
// with the results header and a scrollable list of device results, newest first.
@Composable
private fun ColumnScope.MassConfigProgressSheetContent(
    session: MassConfigWriteSession,
    ui: State<MassConfigWriteUiState>,
    isDark: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Reading ui.value here ties this text to the state, so it recomposes whenever the detail
        // changes.
        Text(
            text = ui.value.currentDetail,
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.bodyMedium,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(DS.container(isDark), Radius.chipShape)
                .border(1.dp, DS.border(isDark), Radius.chipShape)
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            ResultHeader(isDark = isDark)
            // Capping at 300 dp before verticalScroll keeps a long batch from growing the sheet;
            // past that height the list scrolls while the header above stays fixed.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 300.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // asReversed gives a reversed view without copying, so rows show newest first as
                // long as results are appended in arrival order; an empty list renders no rows.
                session.results.asReversed().forEach { row ->
                    ResultRow(
                        serial = row.serial,
                        name = row.assignedName,
                        status = row.status,
                        message = row.message,
                        isDark = isDark,
                    )
                }
            }
        }
    }
}
