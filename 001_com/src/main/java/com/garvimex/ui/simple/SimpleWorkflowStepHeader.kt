package com.garvimex.ui.simple

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark

/**
 * Work screen step header: step number in a circle, title and a hint under it.
 * [stepIndex] is shown as is, from one.
 */
@Composable
fun SimpleWorkflowStepHeader(
    stepIndex: Int,
    title: String,
    hint: String,
    modifier: Modifier = Modifier,
) {
    val isDark = LocalThemeIsDark.current.value
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(26.dp)
                .background(DS.blue600, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stepIndex.toString(),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            SimpleSectionTitle(title)
            Text(
                text = hint,
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
