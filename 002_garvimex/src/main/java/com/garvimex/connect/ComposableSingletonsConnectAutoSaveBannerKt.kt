package com.garvimex.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS

// Содержимое кнопки "открыть папку" в баннере автосохранения.
internal val openFolderButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = t(TrKey.CONNECT_AUTOSAVE_OPEN_FOLDER),
        color = DS.blue600,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium,
    )
}
