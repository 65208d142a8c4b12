/*
 * Provides compact, fixed-height text inputs themed by the DS palette, their matching Material
 * outlined-field colours, and a labelled field that can check or cap input by encoded byte length.
 * Both DsCompactOutlinedField overloads draw a BasicTextField with their own background, border
 * and placeholder instead of Material decoration, and each keeps its own focus flag to pick the
 * border colour. dsTextFieldColors reproduces the same palette for Material OutlinedTextField, and
 * violationThresholdFieldBackground supplies the Threshold variant's background to both paths.
 * LabeledField places a caption above the String overload and either flags an over-limit value or
 * routes every edit through clampToEncodedByteLimit before it reaches the caller.
 */
package com.garvimex.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.TrKey
import com.garvimex.t
import kotlin.text.dropLast

/** Compact single-line field height. */
fun Modifier.dsCompactFieldHeight(): Modifier =
    this.heightIn(min = Dimens.compactFieldHeight, max = Dimens.compactFieldHeight)

/** Compact single-line field height with label row. */
fun Modifier.dsCompactFieldHeightLabeled(): Modifier =
    this.heightIn(min = Dimens.compactFieldHeightLabeled, max = Dimens.compactFieldHeightLabeled)

/**
 * Single-line compact field driven by a plain String; the caller owns the text and must feed each
 * onValueChange result back as value, because nothing is stored here apart from focus.
 */
@Composable
fun DsCompactOutlinedField(
    value: String,
    onValueChange: (String) -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String = "",
    /** По умолчанию можно опустить — подставится [DsTextFieldVariant.Default]. */
    variant: DsTextFieldVariant = DsTextFieldVariant.Default,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    isError: Boolean = false,
    textStyle: TextStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
    trailingIcon: @Composable (() -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    val textCol = DS.textPrimary(isDark)
    // A non-blank placeholder wins, otherwise the label, otherwise nothing; placeholder "  " with
    // label "Name" gives hint "Name", and the label is never drawn except as this hint.
    val hint = if (placeholder.isBlank()) label ?: "" else placeholder
    // Default sits on the normal surface; Threshold takes the same background that
    // dsTextFieldColors uses for its Threshold container.
    val fieldBg = when (variant) {
        DsTextFieldVariant.Default -> DS.surface(isDark)
        DsTextFieldVariant.Threshold -> violationThresholdFieldBackground(isDark)
    }
    // Set only by onFocusChanged below; it lives in this composition, so a field that leaves the
    // composition starts unfocused again.
    var focused by remember { mutableStateOf(false) }
    // Error takes precedence over focus, so an invalid focused field still shows the red border.
    val border = when {
        isError -> DS.red600
        focused -> DS.blue600
        else -> DS.border(isDark)
    }
    // Height is pinned to one value through equal min and max, and the text style always ends up
    // 12sp with 16sp line height, overriding any size in the caller's textStyle; disabled text
    // keeps its colour at 38% alpha.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        readOnly = readOnly,
        singleLine = true,
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        textStyle = textStyle.copy(
            color = if (enabled) textCol else textCol.copy(alpha = 0.38f),
            fontSize = 12.sp, lineHeight = 16.sp
        ),
        cursorBrush = SolidColor(DS.blue600),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Dimens.compactFieldHeight, max = Dimens.compactFieldHeight)
            .clip(Radius.controlShape)
            .background(fieldBg, Radius.controlShape)
            .border(1.dp, border, Radius.controlShape)
            .onFocusChanged { focused = it.isFocused },
        decorationBox = { inner ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weighted box takes all the width the trailing icon leaves over, so long text
                // never pushes the icon out.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The hint appears only while the text is empty, at 10sp and 55% alpha, and is
                    // cut with an ellipsis to one line.
                    if (value.isEmpty() && hint.isNotEmpty()) {
                        Text(
                            text = hint,
                            color = DS.textMuted(isDark).copy(alpha = 0.55f),
                            fontSize = 10.sp,
                            lineHeight = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Drawn after the hint, so the editable text and cursor lie on top of it in
                    // the same box.
                    inner()
                }
                // Placed outside the weighted box, at the right end of the row.
                trailingIcon?.invoke()
            }
        }
    )
}

/**
 * Same visuals as the String overload, but the caller works with TextFieldValue, so selection and
 * composition survive; there is no label fallback, so only a non-empty placeholder becomes the
 * hint.
 */
@Composable
fun DsCompactOutlinedField(
    value: androidx.compose.ui.text.input.TextFieldValue,
    onValueChange: (androidx.compose.ui.text.input.TextFieldValue) -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    variant: DsTextFieldVariant = DsTextFieldVariant.Default,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    isError: Boolean = false,
    textStyle: TextStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
    trailingIcon: @Composable (() -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    /** Модификатор для контейнера с текстовым полем. */
    textAreaModifier: Modifier = Modifier,
) {
    val textCol = DS.textPrimary(isDark)
    val fieldBg = when (variant) {
        DsTextFieldVariant.Default -> DS.surface(isDark)
        DsTextFieldVariant.Threshold -> violationThresholdFieldBackground(isDark)
    }
    var focused by remember { mutableStateOf(false) }
    val border = when {
        isError -> DS.red600
        focused -> DS.blue600
        else -> DS.border(isDark)
    }
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        readOnly = readOnly,
        singleLine = true,
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        textStyle = textStyle.copy(
            color = if (enabled) textCol else textCol.copy(alpha = 0.38f),
            fontSize = 12.sp, lineHeight = 16.sp
        ),
        cursorBrush = SolidColor(DS.blue600),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Dimens.compactFieldHeight, max = Dimens.compactFieldHeight)
            .clip(Radius.controlShape)
            .background(fieldBg, Radius.controlShape)
            .border(1.dp, border, Radius.controlShape)
            .onFocusChanged { focused = it.isFocused },
        decorationBox = { inner ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The caller's textAreaModifier is chained after weight, so it acts on the text
                // area only and not on the border or the trailing icon.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .then(textAreaModifier),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // Emptiness is tested on value.text; a value with selection but no text still
                    // shows the placeholder.
                    if (value.text.isEmpty() && placeholder.isNotEmpty()) {
                        Text(
                            text = placeholder,
                            color = DS.textMuted(isDark).copy(alpha = 0.55f),
                            fontSize = 10.sp,
                            lineHeight = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    inner()
                }
                trailingIcon?.invoke()
            }
        }
    )
}

/**
 * Dark mode uses the secondary button base colour and light mode uses the fixed surfaceLight, so
 * the Threshold background differs from the plain surface in both themes.
 */
fun violationThresholdFieldBackground(isDark: Boolean): Color =
    if (isDark) DS.buttonSecondaryBaseBg(isDark) else DS.surfaceLight

/**
 * [variant] — [DsTextFieldVariant.Default] или [DsTextFieldVariant.Threshold]; по умолчанию [DsTextFieldVariant.Default].
 */
@Composable
fun dsTextFieldColors(
    isDark: Boolean,
    variant: DsTextFieldVariant = DsTextFieldVariant.Default,
): TextFieldColors = when (variant) {
    // Mirrors DsCompactOutlinedField: primary text, surface container in every state, blue cursor
    // and focus border, theme border otherwise, red error border.
    DsTextFieldVariant.Default -> OutlinedTextFieldDefaults.colors(
        focusedTextColor = DS.textPrimary(isDark),
        unfocusedTextColor = DS.textPrimary(isDark),
        disabledTextColor = DS.textPrimary(isDark).copy(alpha = 0.38f),
        focusedContainerColor = DS.surface(isDark),
        unfocusedContainerColor = DS.surface(isDark),
        disabledContainerColor = DS.surface(isDark),
        errorContainerColor = DS.surface(isDark),
        cursorColor = DS.blue600,
        focusedBorderColor = DS.blue600,
        unfocusedBorderColor = DS.border(isDark),
        errorBorderColor = DS.red600,
    )
    // Differs from Default only in the container colours, which all come from
    // violationThresholdFieldBackground.
    DsTextFieldVariant.Threshold -> OutlinedTextFieldDefaults.colors(
        focusedTextColor = DS.textPrimary(isDark),
        unfocusedTextColor = DS.textPrimary(isDark),
        disabledTextColor = DS.textPrimary(isDark).copy(alpha = 0.38f),
        focusedContainerColor = violationThresholdFieldBackground(isDark),
        unfocusedContainerColor = violationThresholdFieldBackground(isDark),
        disabledContainerColor = violationThresholdFieldBackground(isDark),
        errorContainerColor = violationThresholdFieldBackground(isDark),
        cursorColor = DS.blue600,
        focusedBorderColor = DS.blue600,
        unfocusedBorderColor = DS.border(isDark),
        errorBorderColor = DS.red600,
    )
}

/** Вызывайте [dsTextFieldColors] с [DsTextFieldVariant.Threshold]. */
@Deprecated(
    "Use dsTextFieldColors(isDark, DsTextFieldVariant.Threshold)",
    ReplaceWith("dsTextFieldColors(isDark, DsTextFieldVariant.Threshold)"),
)
/**
 * Kept only as a forwarding call; it returns exactly what dsTextFieldColors returns for the
 * Threshold variant.
 */
@Composable
fun violationThresholdFieldColors(isDark: Boolean): TextFieldColors =
    dsTextFieldColors(isDark, DsTextFieldVariant.Threshold)

/**
 * Trims from the end one code point per step, measuring again each time, until byteLength fits
 * maxBytes or nothing is left. With a UTF-8 counter and maxBytes = 4, "abcé" (5 bytes) becomes
 * "abc" (3 bytes).
 */
private fun clampToEncodedByteLimit(
    text: String,
    maxBytes: Int,
    byteLength: (String) -> Int,
): String {
    // Text that already fits comes back unchanged without entering the loop.
    if (byteLength(text) <= maxBytes) return text
    var s = text
    // When nothing fits, for example maxBytes 0 with any non-empty text, the loop ends on an empty
    // string.
    while (s.isNotEmpty() && byteLength(s) > maxBytes) {
        s = s.dropLast(1)
        // If removing one char leaves a high surrogate last, that is removed too, so an emoji
        // stored as a surrogate pair goes away whole rather than leaving half a pair.
        if (s.isNotEmpty() && s.last().isHighSurrogate()) s = s.dropLast(1)
    }
    return s
}

/**
 * Поле с подписью сверху.
 *
 * @param maxEncodedBytes лимит по [encodedByteLength]. Если [enforceMaxOnInput] = false — только подсказка; при превышении показывается
 * красное сообщение и рамка ошибки. Если true — ввод обрезается до лимита.
 */
@Composable
fun LabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    singleLine: Boolean = true,
    maxEncodedBytes: Int? = null,
    encodedByteLength: (String) -> Int = { it.encodeToByteArray().size },
    enforceMaxOnInput: Boolean = false,
    enabled: Boolean = true,
    readOnly: Boolean = false,
) {
    val maxB = maxEncodedBytes
    // Measured on the value the caller supplies; with enforcement on, input is clamped before it
    // reaches the caller, so this becomes true only when the caller provides an oversized value
    // itself.
    val overLimit = maxB != null && encodedByteLength(value) > maxB
    val handleChange: (String) -> Unit = if (maxB != null && enforceMaxOnInput) {
        // Keyed on the callback, the limit and the counter, so the wrapper is rebuilt when any of
        // them changes and otherwise stays the same across recompositions.
        remember(onValueChange, maxB, encodedByteLength) {
            { s -> onValueChange(clampToEncodedByteLimit(s, maxB, encodedByteLength)) }
        }
    } else {
        // Without a limit, or with enforcement off, every edit goes to the caller untouched and
        // over-length text is only flagged.
        onValueChange
    }
    Column(
        modifier = modifier,
    ) {
        // The caption is drawn here, so the field below receives no label and shows only the
        // placeholder as its hint.
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            modifier = Modifier.padding(bottom = 4.dp),
        )
        // The bodySmall style passed here keeps its other attributes, but the field still forces
        // 12sp text; overLimit drives the red border through isError.
        DsCompactOutlinedField(
            value = value,
            onValueChange = handleChange,
            isDark = isDark,
            modifier = Modifier.fillMaxWidth(),
            placeholder = placeholder,
            enabled = enabled,
            readOnly = readOnly,
            isError = overLimit,
            textStyle = MaterialTheme.typography.bodySmall,
        )
        // The message sits below the field and appears on the same condition as the red border;
        // with enforcement on, it shows only when the caller supplies oversized text.
        if (overLimit) {
            Text(
                text = t(TrKey.COMMON_CHAR_LIMIT_EXCEEDED),
                style = MaterialTheme.typography.labelSmall,
                color = DS.red600,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
