package com.garvimex.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS
import com.garvimex.theme.Radius

// A single scrolling wheel column that lists a range of numbers and
// highlights the selected value.
@Composable
private fun TimeWheelColumn(
    label: String,
    range: IntRange,
    value: Int,
    onSelect: (Int) -> Unit,
    isDark: Boolean,
) {
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = (value - range.first).coerceAtLeast(0).coerceAtMost(range.count() - 1)
    )
    // Keyed on value and range, so the wheel scrolls again whenever the selection or the bounds
    // change, including after a tap.
    LaunchedEffect(value, range) {
        // An empty range makes coerceIn throw here, since the upper bound drops to -1, so the
        // range must hold at least one value.
        val idx = (value - range.first).coerceIn(0, range.count() - 1)
        // Scrolling two rows before the selected one keeps it away from the top edge; the first
        // two values clamp to index 0.
        listState.scrollToItem((idx - 2).coerceAtLeast(0))
    }
    Column(
        modifier = Modifier.width(76.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            modifier = Modifier.padding(bottom = 4.dp),
        )
        Box(
            modifier = Modifier
                .height(200.dp)
                .fillMaxWidth()
                .clip(Radius.cardShape)
                .background(DS.container(isDark)),
        ) {
            // The 72dp padding on each side leaves 200 − 2×72 = 56dp of inner space, so the first
            // and last rows can scroll in from the edges.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 72.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // Keys are the numbers themselves, so rows keep their identity when the range
                // shifts.
                items(range.count(), key = { range.first + it }) { i ->
                    val v = range.first + i
                    val selected = v == value
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .clickable { onSelect(v) }
                            .then(
                                if (selected) {
                                    Modifier
                                        .background(DS.blue600.copy(alpha = if (isDark) 0.35f else 0.18f), Radius.chipShape)
                                } else {
                                    Modifier
                                }
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Pads single digits, e.g. 7 shows as "07"; longer numbers are left as
                        // they are.
                        Text(
                            text = v.toString().padStart(2, '0'),
                            color = if (selected) DS.blue600 else DS.textPrimary(isDark),
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}
