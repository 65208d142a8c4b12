package com.garvimex.platform

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * Puts [text] on the system clipboard. `false` if the clipboard is unavailable (headless, held by another
 * process).
 */
fun copyTextToClipboard(text: String): Boolean = runCatching {
    val selection = StringSelection(text)
    Toolkit.getDefaultToolkit().systemClipboard.setContents(selection, selection)
}.isSuccess
