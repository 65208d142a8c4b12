/*
 * Turns raw text-field changes into edits of a fixed-length date/time mask, where each pattern
 * letter is a digit slot shown as '_' while empty. edit works out which range a keystroke replaced
 * and what it inserted, then either resets that range to placeholders or hands it to insert.
 * insert fills the slots part by part, range-checks each part once it is complete, and picks the
 * next selection. field and modelText convert between the stored value and the displayed text,
 * move and selectPart step between parts, and validationError checks the whole text, including the
 * day against the month's length. parts and empty come from pattern, and every method expects text
 * of exactly pattern's length.
 */
package com.garvimex.ui.fields

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.garvimex.TrKey
import java.time.YearMonth

/** A date & time input: fixed layout, digits edit in place; pattern letters are digit slots, the rest are separators. */
internal enum class DateTimeInputMask(val pattern: String) {
    Date("dd.MM.yyyy"),
    Time("HH:mm:ss"),
    DateTime("dd.MM.yyyy HH:mm:ss");

    /**
     * Half-open letter runs, e.g. for Date: [0,2), [3,5), [6,10).
     */
    private val parts: List<TextRange> = Regex("[a-zA-Z]+").findAll(pattern)
        .map { TextRange(it.range.first, it.range.last + 1) }.toList()
    /**
     * E.g. "dd.MM.yyyy" becomes "__.__.____".
     */
    private val empty = pattern.map { if (it.isLetter()) '_' else it }.joinToString("")

    /** Model value: the text while it holds a digit, otherwise empty. */
    fun modelText(text: String): String = if (text.any { it in '0'..'9' }) text else ""

    /** Field text for a model value. */
    fun field(value: String): TextFieldValue {
        val text = when {
            value.isEmpty() -> empty
            // A value that already fits the layout is shown unchanged; any other value is typed
            // into a blank mask through insert, whose rejected result is the blank mask itself.
            value.length == pattern.length && pattern.indices.all { i ->
                if (pattern[i].isLetter()) value[i] == '_' || value[i] in '0'..'9' else value[i] == pattern[i]
            } -> value
            else -> insert(TextFieldValue(empty), TextRange(0, pattern.length), value).field.text
        }
        return TextFieldValue(text)
    }

    /**
     * Takes the first part whose end is at or after offset, so a caret right behind a part (offset
     * 2 in Date) belongs to that part; offsets past every part map to the last part.
     */
    private fun partAt(offset: Int) = parts.indexOfFirst { offset <= it.end }.let { if (it < 0) parts.lastIndex else it }

    /** Selects the whole part under a collapsed caret. */
    fun selectPart(field: TextFieldValue): TextFieldValue =
        if (field.selection.collapsed) field.copy(selection = parts[partAt(field.selection.start)]) else field

    /** Part that Tab arrival selects. */
    fun tabEntrySelection(backwards: Boolean): TextRange = if (backwards) parts.last() else parts.first()

    /** `+1` next part, `-1` previous; a lone first digit of a two-digit part gets a leading zero. Null = edge. */
    fun move(field: TextFieldValue, direction: Int): DateTimeEdit? {
        val i = partAt(field.selection.min)
        val part = parts[i]
        // Moving forward from "5_" yields "05" through insert, which range-checks it and can
        // return an error.
        if (direction > 0 && part.length == 2 && field.text[part.start] in '0'..'9' && field.text[part.start + 1] == '_')
            return insert(field, part, "0" + field.text[part.start])
        return parts.getOrNull(i + direction)?.let { DateTimeEdit(field.copy(selection = it)) }
    }

    /** Resolves one keystroke diff into fixed-layout digit slots, left to right. */
    fun edit(field: TextFieldValue, next: TextFieldValue): DateTimeEdit {
        // Only the caret or selection moved, so the part under it is selected.
        if (field.text == next.text) return DateTimeEdit(selectPart(next))
        val old = field.text
        val caret = next.selection.end
        val tail = old.drop(field.selection.max)
        // True when the text before and after the old selection survived and the caret ends the
        // inserted text, meaning the selection itself was replaced; then a typed character that
        // matches neighbouring text is not absorbed into the prefix or suffix.
        val selectedReplacement = next.text.startsWith(old.take(field.selection.min)) &&
                next.text.endsWith(tail) &&
                caret == next.text.length - tail.length &&
                caret >= field.selection.min
        val suffix = when {
            selectedReplacement -> tail.length
            else -> old.commonSuffixWith(next.text).length.coerceAtMost(next.text.length - caret)
        }
        val prefix = when {
            selectedReplacement -> field.selection.min
            else -> minOf(old.commonPrefixWith(next.text).length, caret, old.length - suffix)
        }
        val replaced = TextRange(prefix, old.length - suffix)
        val inserted = next.text.substring(prefix, next.text.length - suffix)
        if (inserted.isEmpty()) {
            // Deleting restores placeholders instead of removing characters, so the length never
            // changes.
            val cleared = old.replaceRange(replaced.start, replaced.end, empty.substring(replaced.start, replaced.end))
            return DateTimeEdit(
                TextFieldValue(
                    cleared,
                    if (field.selection.collapsed && replaced.length == 1 && pattern[replaced.start].isLetter())
                        TextRange(replaced.start) else parts[partAt(replaced.start)]
                )
            )
        }
        return insert(field, replaced, inserted)
    }

    /** Writes typed or pasted input into the digit slots of [replaced], validating each completed part. */
    private fun insert(field: TextFieldValue, replaced: TextRange, input: String): DateTimeEdit {
        // A space while the year is selected in DateTime jumps to the hour without changing the
        // text.
        if (this == DateTime && input == " " && replaced == Date.parts.last())
            return DateTimeEdit(field.copy(selection = parts[Date.parts.size]))
        val digitCount = input.count { it in '0'..'9' }
        val slotCount = pattern.count { it.isLetter() }
        // A full set of digits, or multi-character input with one separator per gap (e.g.
        // "01.02.2024"), rewrites the whole mask.
        val replaceAll = if (digitCount != slotCount) {
            input.length > 1 && input.count { it in ".: " } == parts.size - 1
        } else true
        val target = if (replaceAll) TextRange(0, pattern.length) else replaced
        // Typing the separator just before the target changes nothing.
        if (input.length == 1 && target.start > 0 && input.single() in ".: " && input.single() == pattern[target.start - 1])
            return DateTimeEdit(field)
        val buffer = StringBuilder(field.text.replaceRange(target.start, target.end, empty.substring(target.start, target.end)))
        var partIndex = partAt(target.start)
        var offset = (target.start - parts[partIndex].start).coerceIn(0, parts[partIndex].length - 1)

        for (char in input) {
            val part = parts.getOrNull(partIndex) ?: return DateTimeEdit(field, TrKey.INPUT_CHECK_FORMAT)
            when {
                char in '0'..'9' -> {
                    // The first digit into a part clears it, so typing "3" over "12" gives "3_".
                    if (offset == 0) for (j in part.start until part.end) buffer.setCharAt(j, '_')
                    buffer.setCharAt(part.start + offset, char)
                    offset++
                }
                // At the start of a part, the separator that precedes it is skipped, as in pasted
                // text.
                offset == 0 && part.start > 0 && char == pattern[part.start - 1] -> Unit
                // The separator after a half-filled two-digit part pads it: "5" then "." gives
                // "05".
                part.end < pattern.length && char == pattern[part.end] && part.length == 2 && offset == 1 -> {
                    buffer.setCharAt(part.start + 1, buffer[part.start])
                    buffer.setCharAt(part.start, '0')
                    offset = 2
                }
                else -> return DateTimeEdit(field, TrKey.INPUT_CHECK_FORMAT)
            }
            if (offset == part.length) {
                val error = rangeError(pattern[part.start], buffer.substring(part.start, part.end).toIntOrNull())
                // An out-of-range part is cleared and selected, and the error is returned with it.
                if (error != null) {
                    for (j in part.start until part.end) buffer.setCharAt(j, '_')
                    return DateTimeEdit(TextFieldValue(buffer.toString(), part), error)
                }
                partIndex++
                offset = 0
            }
        }
        // After the year is filled in DateTime, the selection stays on the year unless the input
        // ended with a space.
        val enteringTime = this == DateTime && partIndex == Date.parts.size && offset == 0
        val afterInput = when {
            enteringTime && !input.endsWith(' ') -> Date.parts.last()
            partIndex in parts.indices -> parts[partIndex]
            else -> parts.last()
        }
        // Offset 0 selects the next part; a half-filled part gets a collapsed caret after its last
        // digit.
        val selection = if (offset == 0) afterInput
            else TextRange(afterInput.start + offset)
        // atEnd is true only when the last part was completed.
        return DateTimeEdit(TextFieldValue(buffer.toString(), selection), atEnd = partIndex == parts.size)
    }

    /** Range problem of the filled-in parts and the date, `null` when none is found. */
    fun validationError(text: String): TrKey? {
        // Parts still holding '_' are not numbers and are skipped.
        parts.forEach { part ->
            val value = text.substring(part.start, part.end).toIntOrNull() ?: return@forEach
            rangeError(pattern[part.start], value)?.let { return it }
        }
        if (this == Time) return null
        // The day check needs both day and month complete; a missing year counts as 2000, a leap
        // year, so 29.02 passes until a year is given.
        val day = text.substring(0, 2).toIntOrNull() ?: return null
        val month = text.substring(3, 5).toIntOrNull() ?: return null
        val year = text.substring(6, 10).toIntOrNull() ?: 2000
        return if (day <= YearMonth.of(year, month).lengthOfMonth()) null else TrKey.INPUT_IMPOSSIBLE_DATE
    }

    private fun rangeError(symbol: Char, value: Int?): TrKey? {
        val (range, key) = when (symbol) {
            'd' -> (1..31) to TrKey.INPUT_DAY_RANGE
            'M' -> (1..12) to TrKey.INPUT_MONTH_RANGE
            'y' -> (1..9999) to TrKey.INPUT_YEAR_RANGE
            'H' -> (0..23) to TrKey.INPUT_HOUR_RANGE
            else -> (0..59) to TrKey.INPUT_MINUTE_SECOND_RANGE
        }
        // A null value counts as out of range; the else branch covers minutes and seconds.
        return if (value != null && value in range) null else key
    }
}
