/*
 * A date and time input that keeps its own field value, where unfilled positions are '_', and
 * sends every text edit and navigation key through DateTimeInputMask. The path runs from the
 * user's edit through mask.edit and applyEdit, then back to the caller as mask.modelText. When the
 * caller passes in a different value, the field is rebuilt and its error state is reset. Tab and
 * the arrow keys move between segments through mask.move, and Tab past the last segment hands
 * focus to the next control. Errors come first from the rejected edit, then from mask validation,
 * then from the incomplete-field rule, and last from the caller's validationMessage.
 */
package com.garvimex.ui.fields

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsTextFieldVariant

@Composable
internal fun SegmentedDateTimeField(
    value: String,
    onValueChange: (String) -> Unit,
    mask: DateTimeInputMask,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    variant: DsTextFieldVariant = DsTextFieldVariant.Default,
    onOpenPicker: (() -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    validationMessage: String? = null,
) {
    val focusManager = LocalFocusManager.current
    // The state is keyed on mask, so changing the mask rebuilds the field from value. A new value
    // with the same mask is handled by the effect further down.
    var internal by remember(mask) { mutableStateOf(mask.field(value)) }
    // This holds the key from the last edit that mask.edit refused. The next edit overwrites it,
    // so a later accepted edit with a null key clears the message.
    var rejected by remember(mask) { mutableStateOf<TrKey?>(null) }
    var focused by remember { mutableStateOf(false) }
    // This is set only when an edit really changes the text, and it is cleared on an outside
    // resync. The "complete the field" error therefore never appears on a field the user has not
    // typed into.
    var touched by remember { mutableStateOf(false) }

    // Typing and key navigation both commit through here. The selection is kept only while
    // focused, so an unfocused field shows no highlighted segment. onValueChange fires only when
    // the text changes, so moving between segments alone never notifies the caller.
    fun applyEdit(edit: DateTimeEdit) {
        // Сравниваем только текст, а не выделенный сегмент.
        val changed = edit.field.text != internal.text
        internal = if (focused) edit.field else edit.field.copy(selection = TextRange.Zero)
        rejected = edit.rejected
        if (changed) {
            touched = true
            onValueChange(mask.modelText(internal.text))
        }
    }

    // When the caller echoes back the text applyEdit just sent, the model texts match and nothing
    // resets. Selection, touched and rejected then survive the round trip, and only a truly
    // different outside value replaces the field.
    LaunchedEffect(value, mask) {
        if (mask.modelText(internal.text) != value) {
            internal = mask.field(value)
            rejected = null
            touched = false
        }
    }
    val datePlaceholder = t(TrKey.COMMON_DATE_PLACEHOLDER)
    val timePlaceholder = t(TrKey.COMMON_TIME_PLACEHOLDER)
    // The transformation below indexes displayMask by field position, so the hint text must be at
    // least as long as the field text. DateTime joins the two hints with a space.
    val displayMask = when (mask) {
        DateTimeInputMask.Date -> datePlaceholder
        DateTimeInputMask.Time -> timePlaceholder
        DateTimeInputMask.DateTime -> "$datePlaceholder $timePlaceholder"
    }
    val placeholderColor = DS.textMuted(isDark)
    // Незаполненные позиции ('_') показываются приглушёнными символами подсказки.
    val visualTransformation = remember(displayMask, placeholderColor) {
        // Each character becomes exactly one output character, so the length never changes and
        // identity offset mapping keeps the caret aligned.
        VisualTransformation { text ->
            buildAnnotatedString {
                text.text.forEachIndexed { index, character ->
                    if (character == '_') {
                        withStyle(SpanStyle(color = placeholderColor)) {
                            append(displayMask[index])
                        }
                    } else {
                        append(character)
                    }
                }
            }.let { transformed ->
                TransformedText(transformed, OffsetMapping.Identity)
            }
        }
    }
    // The first non-null source wins. A rejected keystroke hides a validation error, and the
    // incomplete-field message appears only after a real edit, once focus has left, while a '_'
    // remains.
    val internalError = rejected
        ?: mask.validationError(internal.text)
        ?: if (touched && !focused && internal.text.contains('_')) TrKey.INPUT_COMPLETE_FIELD else null
    val displayedError = internalError?.let { t(it) } ?: validationMessage
    val tabBehavior = Modifier.focusProperties {
        // When focus enters by Tab, the first segment is selected; by Shift+Tab,
        // tabEntrySelection(true) picks the last one. Other kinds of focus entry leave the
        // selection as it is.
        onEnter = {
            if (!readOnly && (requestedFocusDirection == FocusDirection.Next || requestedFocusDirection == FocusDirection.Previous)) {
                internal = internal.copy(selection = mask.tabEntrySelection(requestedFocusDirection == FocusDirection.Previous))
            }
        }
    }.focusGroup()
    Column(modifier = modifier.then(tabBehavior)) {
        DsCompactOutlinedField(
            value = internal,
            onValueChange = {
                if (!readOnly) applyEdit(mask.edit(internal, it))
            },
            isDark = isDark,
            variant = variant,
            readOnly = readOnly,
            isError = displayedError != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            visualTransformation = visualTransformation,
            modifier = Modifier
                .onFocusChanged {
                    // Key handling, pointer segment selection and whether applyEdit keeps the
                    // selection all depend on this flag.
                    focused = it.isFocused
                    // При потере фокуса выделение сбрасывается.
                    if (!focused) internal = internal.copy(selection = TextRange.Zero)
                }
                .onPreviewKeyEvent { event ->
                    if (!focused || readOnly || event.type != KeyEventType.KeyDown || event.isCtrlPressed || event.isMetaPressed) return@onPreviewKeyEvent false
                    // Alt+Down opens the picker, but the key counts as handled only when a picker
                    // callback exists. Every other Alt combination passes through untouched.
                    if (event.isAltPressed) {
                        if (event.key == Key.DirectionDown && !event.isShiftPressed) {
                            onOpenPicker?.invoke()
                            return@onPreviewKeyEvent onOpenPicker != null
                        }
                        return@onPreviewKeyEvent false
                    }
                    // Shift with an arrow returns false, so the text field's own selection
                    // extension still works.
                    val direction = when (event.key) {
                    Key.Tab -> if (event.isShiftPressed) -1 else 1
                    Key.DirectionLeft -> if (event.isShiftPressed) return@onPreviewKeyEvent false else -1
                    Key.DirectionRight -> if (event.isShiftPressed) return@onPreviewKeyEvent false else 1
                    else -> return@onPreviewKeyEvent false
                }
                // This returns null when there is no segment to move to in that direction.
                val target = mask.move(internal, direction)
                if (target != null) applyEdit(target)
                // Tab на крайнем сегменте (или когда сегмента для перехода нет) передаёт фокус
                // дальше по порядку обхода.
                if (event.key == Key.Tab && (target?.atEnd != false)) return@onPreviewKeyEvent focusManager.moveFocus(if (direction > 0) FocusDirection.Next else FocusDirection.Previous)
                    // An arrow key with no segment to reach is not consumed, so the field's
                    // default caret movement runs.
                    target != null
                }
                .then(
                    if (displayedError == null) Modifier
                    else Modifier.semantics { error(displayedError) }
                ),
            textAreaModifier = if (readOnly) Modifier else Modifier
                .fillMaxHeight()
                // На проходе Final касание уже обработано полем; затем выделяется сегмент под кареткой.
                .pointerInput(mask) {
                    // This loop runs for as long as the modifier stays attached and restarts when
                    // mask changes.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Final)
                            // On the Final pass the text field has already placed the caret for
                            // this tap, so selectPart can widen the selection to the segment under
                            // it.
                            if (event.type == PointerEventType.Release && focused) {
                                internal = mask.selectPart(internal)
                            }
                        }
                    }
                },
            trailingIcon = trailingIcon?.let { icon ->
                {
                    // Иконка исключена из обхода фокусом.
                    Box(Modifier.focusProperties { canFocus = false }) { icon() }
                }
            },
        )
        // The message appears in red below the field, matching what the error semantics announce.
        if (displayedError != null) Text(displayedError, Modifier.padding(top = 4.dp), color = DS.red600, style = MaterialTheme.typography.labelSmall)
    }
}
