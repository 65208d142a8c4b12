package com.garvimex.ui.fields

import androidx.compose.ui.text.input.TextFieldValue
import com.garvimex.TrKey

/** One keystroke, resolved into fixed-layout slots: text and where the caret lands. */
internal data class DateTimeEdit(
    val field: TextFieldValue,
    val rejected: TrKey? = null,
    val atEnd: Boolean = false
)
